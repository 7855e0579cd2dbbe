package com.fenlefen.api.common;

/**
 * The caller may not do what it asked, e.g. its credentials are not valid.
 */
public class ForbiddenException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ForbiddenException(String message) {
		super(message);
	}
}
