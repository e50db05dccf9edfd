/*
 * Builds one-key sort documents that pair a field with -1 for descending or 1 for ascending.
 */
package com.galbeno.monster.db;

public class Sorts {

    public static Document descending( final String key ){
        return new Document( key, -1 );
    }

    public static Document ascending( final String key ){
        return new Document( key, 1 );
    }
}
