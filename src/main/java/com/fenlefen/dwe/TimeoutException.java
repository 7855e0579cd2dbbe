package com.fenlefen.dwe;

/**
 * Raised by native code when a peer does not answer in time.
 */
public class TimeoutException extends Exception {
    private static final long serialVersionUID = 1L;

    public TimeoutException(String message) {
        super(message);
    }
}
