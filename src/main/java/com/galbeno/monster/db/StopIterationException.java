/*
 * Unchecked exception that carries only a message, so throwing it needs no throws clause.
 */
package com.galbeno.monster.db;

public class StopIterationException extends RuntimeException {


	private static final long serialVersionUID = 132342342L;

	public StopIterationException(String message) {
        super(message);
    }
}
