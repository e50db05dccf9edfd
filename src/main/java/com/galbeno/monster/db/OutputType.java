/*
 * Output formats, parsed by name without regard to case.
 */
package com.galbeno.monster.db;

public enum OutputType { Pretty,Json,CSV,XML,BROWSER;
	
	/**
	 * Any unrecognised name falls back to Json; a null name throws NullPointerException.
	 */
	public static OutputType parse(String name) {
		if (name.equalsIgnoreCase("pretty")) return Pretty;
		else if (name.equalsIgnoreCase("json")) return Json;
		else if (name.equalsIgnoreCase("csv")) return CSV;
		else if (name.equalsIgnoreCase("xml")) return XML;
		else if (name.equalsIgnoreCase("browser")) return BROWSER;
		else return Json;
	}
}
