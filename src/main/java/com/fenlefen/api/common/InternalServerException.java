package com.fenlefen.api.common;

import javax.ws.rs.InternalServerErrorException;

/**
 * A request failed inside the server: answered with 500 and the message.
 */
public class InternalServerException extends InternalServerErrorException {
	private static final long serialVersionUID = 1L;

	public InternalServerException(String message) {
		super(message);
	}
}
