/*
 * Turns entity objects into documents and back by reflection over their stored fields, including
 * inherited ones, and sends them through the one MonsterClient given at construction. Every
 * operation first calls collectionOf, which changes the client's current collection, so that
 * collection is shared state that each call resets before it is used. Query objects call back into
 * keyOf, collectionOf and toEntity, so field names given to a query are turned into document keys
 * the same way save does it. ensureIndexes scans the package given at construction.
 */
package com.galbeno.morphia;

import com.galbeno.monster.db.Document;
import com.galbeno.monster.db.MonsterClient;
import com.galbeno.morphia.annotations.Entity;
import com.galbeno.morphia.annotations.Id;
import com.galbeno.morphia.annotations.Index;
import com.galbeno.morphia.annotations.Indexes;
import com.galbeno.morphia.annotations.PostLoad;
import com.galbeno.morphia.annotations.Property;
import com.galbeno.morphia.annotations.Transient;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.reflections.Reflections;

/**
 * Maps annotated entity classes to documents of a MonsterClient: the collection is the one
 * the class's @Entity names, each field is a key (@Id as "_id", @Property under its name),
 * and @Transient fields are left out. Values go through Gson both ways.
 */
public class MonsterDatastore implements Datastore {

    /**
     * All operations go through this one client, and each call to collectionOf repoints its
     * current collection.
     */
    private MonsterClient client;
    private String packageName;
    private Gson gson = new Gson();

    public MonsterDatastore(MonsterClient client, String packageName) {
        this.client = client;
        this.packageName = packageName;
    }

    @Override
    public <T> T save(T entity) {
        Document saved = collectionOf(entity.getClass()).save(toDocument(entity));
        Field id = idField(entity.getClass());
        try {
            // An entity saved without an id takes the one the node gave the document.
            if (saved != null && id != null && id.get(entity) == null) {
                // setField converts the id through Gson into the field's declared type, so a
                // generated id can land in a String or a numeric field.
                setField(entity, id, saved.get("_id"));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return entity;
    }

    @Override
    public MonsterClient getMonsterDB() {
        return client;
    }

    @Override
    public <T> Query createQuery(Class<T> clazz) {
        return new Query<T>(clazz, this);
    }

    @Override
    public <T> Query<T> find(Class<T> clazz) {
        return new Query<T>(clazz, this);
    }

    @Override
    public <T> UpdateOperations createUpdateOperations(Class<T> clazz) {
        return new UpdateOperations();
    }

    @Override
    public void update(Query query, UpdateOperations updates) {
        Document set = new Document();
        // Java field names in the update become document keys, so a field marked @Property("n") is
        // set under "n"; names that match no field are passed through unchanged.
        for (Object key : updates.getOperations().keySet()) {
            set.append(keyOf(query.getEntityClass(), (String) key), updates.getOperations().get(key));
        }
        // All the changes go in one $set, applied to every document the query's filter matches;
        // the options are passed along unchanged.
        collectionOf(query.getEntityClass()).updateMany(query.getFilter(), new Document("$set", set), updates.getOptions());
    }

    @Override
    public <T> T replace(Query query, T entity) {
        Document replaced = collectionOf(entity.getClass()).findOneAndReplace(query.getFilter(), toDocument(entity));
        // A null result from the collection becomes a null entity, because toEntity returns null
        // for null.
        return (T) toEntity(replaced, entity.getClass());
    }

    @Override
    public <T> T findAndDelete(Query query) {
        Document deleted = collectionOf(query.getEntityClass()).findOneAndDelete(query.getFilter());
        // The entity is built from the document the collection hands back, and is null when that
        // is null.
        return (T) toEntity(deleted, query.getEntityClass());
    }

    @Override
    public <T> Query<T> find(Class<T> clazz, String field, String value) {
        // Query.field turns the Java field name into its document key before the equality is
        // added.
        return find(clazz).field(field).equal(value);
    }

    @Override
    public <T> T delete(T entity) {
        collectionOf(entity.getClass()).deleteOne(new Document("_id", toDocument(entity).get("_id")));
        return entity;
    }

    @Override
    public void ensureIndexes() {
        // Classes without @Indexes are skipped; each @Index inside @Indexes becomes its own
        // createIndex call with empty options.
        for (Class<?> clazz : new Reflections(packageName).getTypesAnnotatedWith(Entity.class)) {
            Indexes indexes = clazz.getAnnotation(Indexes.class);
            if (indexes == null) continue;
            for (Index index : indexes.value()) {
                Document keys = new Document();
                for (com.galbeno.morphia.annotations.Field field : index.fields()) {
                    // Every indexed key is ascending (1). The annotation's value is used as
                    // written and not passed through keyOf, so it must already be the document
                    // key.
                    keys.append(field.value(), 1);
                }
                collectionOf(clazz).createIndex(keys, new Document());
            }
        }
    }

    /** The client, switched to the collection the class's @Entity names. */
    protected MonsterClient collectionOf(Class<?> clazz) {
        // The class must carry @Entity; without it getAnnotation returns null and this line
        // throws.
        client.useCollection(clazz.getAnnotation(Entity.class).value());
        return client;
    }

    /** The document key of a Java field name, or the name itself when the class has no such field. */
    protected String keyOf(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            // The first field with that name wins, and fields lists the class itself before its
            // superclasses, so a subclass field hides an inherited one of the same name.
            if (field.getName().equals(name)) return keyOf(field);
        }
        return name;
    }

    protected Document toDocument(Object entity) {
        Document doc = new Document();
        try {
            for (Field field : fields(entity.getClass())) {
                Object value = field.get(entity);
                // Values are stored as Gson JsonElement trees, not as the raw Java objects.
                if (value != null) doc.append(keyOf(field), gson.toJsonTree(value));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return doc;
    }

    /** A new entity filled from the document, after which its @PostLoad methods run; null for null. */
    protected <T> T toEntity(Document doc, Class<T> clazz) {
        if (doc == null) return null;
        try {
            // The class needs a no-argument constructor that reflection can call; any reflective
            // failure comes out wrapped in a RuntimeException.
            T entity = clazz.getDeclaredConstructor().newInstance();
            for (Field field : fields(clazz)) {
                // A key missing from the document leaves the field with whatever value the
                // constructor gave it.
                if (doc.containsKey(keyOf(field))) setField(entity, field, doc.get(keyOf(field)));
            }
            // @PostLoad methods of superclasses run too: the class's own first, then each parent's
            // in turn, and within one class in getDeclaredMethods order.
            for (Class<?> c = clazz; c != Object.class; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(PostLoad.class)) {
                        method.setAccessible(true);
                        method.invoke(entity);
                    }
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private void setField(Object entity, Field field, Object value) throws IllegalAccessException {
        // The round trip through a JSON tree turns whatever the document holds into the field's
        // generic type, for example a Long into an int field or a list of maps into a List of
        // objects, and element types are kept.
        field.set(entity, gson.fromJson(gson.toJsonTree(value), field.getGenericType()));
    }

    private String keyOf(Field field) {
        // @Id takes precedence over @Property when a field carries both.
        if (field.isAnnotationPresent(Id.class)) return "_id";
        if (field.isAnnotationPresent(Property.class)) return field.getAnnotation(Property.class).value();
        return field.getName();
    }

    private Field idField(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(Id.class)) return field;
        }
        return null;
    }

    /** The stored fields of the class and its superclasses: not static, not @Transient. */
    private List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Synthetic fields are skipped as well, such as an inner class's reference to its
                // enclosing instance.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || field.isAnnotationPresent(Transient.class)) continue;
                // Made accessible so that private fields can be read and written.
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
