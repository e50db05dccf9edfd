/*
 * Checked exception that carries only a message.
 */
package com.galbeno.monster.db;

public class MethodNotFoundException extends Exception {
    public MethodNotFoundException(String message) {
        super(message);
    }

}
