package com.fenlefen.api.servicemanager.exceptions;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * A failure of the service manager API with its HTTP status and its API error code;
 * ServiceManagerExceptionMapper answers it as an ApiResponse error.
 */
public class ServiceManagerException extends WebApplicationException {
    public static final int RESPONSECODE_METHOD_FAILED = 101;
    public static final int RESPONSECODE_MISSING_PARAMETER = 104;
    public static final int RESPONSECODE_INVALID_PARAMETER = 105;
    public static final int RESPONSECODE_VERSION_NOT_SUPPORTED = 106;

    private final int code;

    public ServiceManagerException(Response.Status status, String message, int code) {
        super(message, status);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
