/*
 * Checked exception that keeps a cause and a readable reason in its own fields, returned unchanged
 * by getException and getReason.
 */
package com.fenlefen.api.configuration;

public class ConfigLoadException extends Exception{
	final Throwable exception;
	final String reason;
	
	public ConfigLoadException(Throwable exception, String reason) {
		this.exception = exception;
		this.reason = reason;
	}
	
	public String getReason() {
		return reason;
	}
	
	public Throwable getException() {
		return exception;
	}
}
