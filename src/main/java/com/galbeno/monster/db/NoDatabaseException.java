package com.galbeno.monster.db;

/**
 * Unchecked exception carrying a message; MonsterLoadCLI's constructors declare it.
 */
public class NoDatabaseException extends RuntimeException {

	private static final long serialVersionUID = -2780426501895198807L;

	public NoDatabaseException(String message) {
        super(message);
    }

}
