/*
 * Accumulates field-to-value assignments for an update through chainable set calls, alongside a
 * separate, initially empty options document.
 */
package com.galbeno.morphia;

import com.galbeno.monster.db.Document;

public class UpdateOperations {
	
	private Document operations=new Document();
	private Document options = new Document();
	public UpdateOperations set(String key, Object value) {
		operations.append(key, value);
		return this;
	}
    
	public Document getOperations() {
		
		return operations;
	}

	public Document getOptions() {
		return options;
	}


}
