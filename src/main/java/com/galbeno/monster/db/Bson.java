package com.galbeno.monster.db;

public class Bson extends Document
{
	
	public Bson(String string, Object string2) {
		super(string,string2);
	}
	
}
