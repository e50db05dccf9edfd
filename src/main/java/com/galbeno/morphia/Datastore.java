/*
 * Declares persistence operations: saving, replacing and deleting entities, building queries and
 * update operations for a class and applying them, plus access to the underlying MonsterClient and
 * index setup.
 */
package com.galbeno.morphia;

import com.galbeno.monster.db.MonsterClient;

public interface Datastore {
    public <T> T save(T entity);
    public MonsterClient getMonsterDB();
    public <T> Query createQuery(Class<T> clazz);
    
    public <T>  Query<T> find(Class<T> clazz);
    public <T> UpdateOperations createUpdateOperations(Class<T> clazz);
    public void update(Query query, UpdateOperations updates);
    public <T> T replace(Query query, T entity);
    public <T> T findAndDelete(Query query);
    public <T>  Query<T> find(Class<T> clazz, String field, String value);
    public <T> T delete(T entity);
    
	public void ensureIndexes();
}
