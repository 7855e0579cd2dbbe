/*
 * Checked exception holding only a message, thrown by the client classes.
 */
package com.fenlefen.api.nm;

public class NodeManagerAPIException extends Exception {
	public NodeManagerAPIException(String message) {
		super(message);
	}

}
