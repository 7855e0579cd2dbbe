package com.fenlefen.api;

/**
 * The server failed to serve a valid request: API error code 102.
 */
public class ServerError extends ApiError {
    public ServerError(String message) {
        super(102, message);
    }
}
