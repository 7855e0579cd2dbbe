package com.fenlefen.dwe;

import java.io.IOException;

/**
 * Exception signalling that a connection has been disconnected.
 *    
 */
public class DisconnectException extends IOException {
    private static final long serialVersionUID = 1L;
    
    /**
     * Create an exception with the given message.
     * 
     * @param message message of the exception
     */
    DisconnectException(String message) {
        // Package-private, so only com.fenlefen.dwe can create it. As an IOException, it is caught
        // by IOException handlers.
        super(message);
    }
}
