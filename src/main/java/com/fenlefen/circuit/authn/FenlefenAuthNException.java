package com.fenlefen.circuit.authn;

/**
 * Thrown when a user fails authentication.
 */
public class FenlefenAuthNException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String user;

    /**
     * @param user    the name of the user, or null
     * @param message why authentication failed
     */
    public FenlefenAuthNException(String user, String message) {
        super(message);
        this.user = user;
    }
}
