/*
 * A Document subtype whose four constructors pass their arguments to the matching Document
 * constructors.
 */
package com.galbeno.monster.db;

import java.util.Map;

public class BasicDBObject extends Document
{

	public BasicDBObject(String field, Object value) {
		super(field,value);
	}

	public BasicDBObject(Document document) {
		super(document);
	}

	public BasicDBObject() {
		super();
	}

	public BasicDBObject(Map map) {
		super(map);
	}
	
}
