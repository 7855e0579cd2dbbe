/*
 * Checked exception, with a message and optional cause, declared by the REST API DAO methods.
 */
package com.fenlefen.coreapireg.esdao;

public class RESTAPIDAOException extends Exception {

	public RESTAPIDAOException(String message) {
		super(message);
	}

	public RESTAPIDAOException(String message, Throwable cause) {
		super(message, cause);
	}
}
