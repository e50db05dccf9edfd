/*
 * Holds one filter document for an entity class. Field objects returned by field() add their
 * conditions to that filter, which is the same instance this class keeps. asList runs the filter
 * on the class's collection, applies an optional limit and turns every result into an entity. get
 * is the first result, or null.
 */
package com.galbeno.morphia;

import com.galbeno.monster.db.Document;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Query<T> {

	private Class<T> clazz;
	private MonsterDatastore datastore;
	private Document filter = new Document();

	protected Query(Class<T> clazz, MonsterDatastore datastore) {
		this.clazz=clazz;
		this.datastore=datastore;
	}

	public Field field(String name) {
		// The Java field name is turned into its document key, and the Field is given this query's
		// own filter so that it can add to it.
		return new Field(datastore.keyOf(clazz, name), this, filter);
	}

	public List<T> asList() {
		return asList(new FindOptions());
	}

	public List<T> asList(FindOptions options) {
		Stream<Document> docs = datastore.collectionOf(clazz).find(filter).stream();
		// The stream is cut only when the limit is zero or more; a negative limit returns every
		// match.
		if (options.getLimit() >= 0) {
			docs = docs.limit(options.getLimit());
		}
		return docs.map(doc -> datastore.toEntity(doc, clazz)).collect(Collectors.toList());
	}

	public T get() {
		List<T> list = asList(new FindOptions().limit(1));
		return list.isEmpty() ? null : list.get(0);
	}

	protected Document getFilter() {
		return filter;
	}

	protected Class<T> getEntityClass() {
		return clazz;
	}
}
