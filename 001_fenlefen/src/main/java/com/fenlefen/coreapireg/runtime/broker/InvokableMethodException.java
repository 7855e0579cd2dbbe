package com.fenlefen.coreapireg.runtime.broker;

/**
 * Exception thrown when an exception occurs while the invocable method is being prepared
 * 
 *
 */
public class InvokableMethodException extends Exception{

	/**
	 * The one and only constructor of the exception
	 * 
	 * @param message The error message
	 */
	public InvokableMethodException(String message){
		// No cause is attached, so callers trace the underlying exception before throwing this
		// one.
		super(message);
	}

	/**
	 * Serial identifier
	 */
	private static final long serialVersionUID = -450770949140755925L;
}
