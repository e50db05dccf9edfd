/*
 * An ArrayList of untyped values with a one-pass cursor: hasNext and next walk the elements
 * through a position that is never reset, and first returns element zero or null when empty.
 */
package com.galbeno.monster.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BasicDBList extends ArrayList<Object>
{

	// The position of the next element that next() gives
	private transient int position;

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
		// Returns the list itself, so changes through the result change this list.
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
		return position < super.size();
	}
	public Object next()
	{
		return super.get(position++);

	}
}
