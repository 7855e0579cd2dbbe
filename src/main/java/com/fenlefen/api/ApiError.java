package com.fenlefen.api;

/**
 * An error entry of an {@link ApiResponse}: an API error code (not an HTTP status) and a message.
 */
public class ApiError {
    private int code;
    private String message;

    // for de-serialization
    public ApiError() {}

    public ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
