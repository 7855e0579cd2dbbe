package com.fenlefen.api;

/**
 * The request was not valid: API error code 101.
 */
public class ValidationError extends ApiError {
    public ValidationError(String message) {
        super(101, message);
    }
}
