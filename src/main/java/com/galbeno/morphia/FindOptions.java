/*
 * Carries a query result limit, -1 until limit() sets one, with chainable setting.
 */
package com.galbeno.morphia;

public class FindOptions {
	
	private long limit=-1;
	public FindOptions limit(long value) {
		limit = value;
		return this;
	}

	public long getLimit() {
		return limit;
	}
   
}
