package com.galbeno.monster.db;

public enum OutputType { Pretty,Json,CSV,XML,BROWSER;
	
	/**
	 * Matching ignores case. Unknown names give Json, and null throws NullPointerException.
	 */
	public static OutputType parse(String string) {
		if (string.equalsIgnoreCase("pretty")) return Pretty;
		else if (string.equalsIgnoreCase("json")) return Json;
		else if (string.equalsIgnoreCase("csv")) return CSV;
		else if (string.equalsIgnoreCase("xml")) return XML;
		else if (string.equalsIgnoreCase("browser")) return BROWSER;
		else return Json;
	}
}
