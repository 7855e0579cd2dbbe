package com.fenlefen.circuit.authn;

/**
 * Thrown when an HTTP request must be answered 401 Unauthorized.
 */
public class HTTP401Exception extends Exception {

    private static final long serialVersionUID = 1L;
}
