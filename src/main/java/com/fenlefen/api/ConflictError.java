package com.fenlefen.api;

/**
 * The request conflicts with what already exists: API error code 103.
 */
public class ConflictError extends ApiError {
    public ConflictError(String message) {
        super(103, message);
    }
}
