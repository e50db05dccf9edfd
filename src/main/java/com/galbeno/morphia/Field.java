/*
 * Builds one condition of a query: each method writes its key into the shared query document and
 * returns the owning query so that calls chain.
 */
package com.galbeno.morphia;

import com.galbeno.monster.db.Document;

public class Field {
	private String key;
	private Document qdoc;
	private Query query;
	
	protected Field(String key, Query query, Document qdoc) {
		this.key=key;
		this.query=query;
		this.qdoc=qdoc;
		
	}
	public Query equalsIgnoreCase(Object maybestring) {
		
		if (maybestring instanceof String) {
			qdoc.append(key, new Document("$equalsIgnoreCase",(String)maybestring));
		}else {
			// Non-strings are matched by their toString form, so 42 becomes "42".
			qdoc.append(key, new Document("$equalsIgnoreCase",maybestring.toString()));
		}
		return query;
	}
	public Query equal(Object object) {
		qdoc.append(key,object);
		return query;
	}

}
