/*
 * A Document built from a single key and its value.
 */
package com.galbeno.monster.db;

public class Bson extends Document
{
	
	public Bson(String key, Object value) {
		super(key,value);
	}
	
}
