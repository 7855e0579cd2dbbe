/*
 * Checked IOException subtype that only carries a message.
 */
package com.fenlefen.dwe.http;

import java.io.IOException;

public class ConnectFailedException extends IOException {
    private static final long serialVersionUID = 1L;
    public ConnectFailedException(String message) {
	super(message);
    }
}
