package com.galbeno.monster.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BasicDBList extends ArrayList<Object>
{

	public BasicDBList(List list) {
		super(list);
	}
	
	public BasicDBList(Set set) 
	{
		super(set);
	}
	
	public BasicDBList()
	{
		
	}
	
	public List toList()
	{
		return this;
	}
	
	public Object first()
	{
		if(super.size()>0) return super.get(0);
		return null;
	}

	public static BasicDBList parse(String in)
	{
		return null;
	}
	
	public boolean hasNext()
	{
		return super.iterator().hasNext();
	}
	public Object next()
	{
		return super.iterator().next();

	}
}
