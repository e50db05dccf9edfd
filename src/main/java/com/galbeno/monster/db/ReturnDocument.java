/*
 * Holds the single string constant "AFTER".
 */
package com.galbeno.monster.db;

public class ReturnDocument {
    public static final String AFTER = "AFTER";
}
