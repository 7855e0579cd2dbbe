/*
 * Unchecked exception that carries only a message.
 */
package com.fenlefen.dwe;

public class NonRecoverableException extends RuntimeException {
	public NonRecoverableException(String message) {
		super(message);
	}
}
