/*
 * Builds the 503 reply for a ServiceUnavailableException by copying parts of the exception's own
 * response into the standard ApiResponse error envelope, tracing the exception at debug level.
 */
package com.fenlefen.api.mappers;

import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.trace.Trace;

import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Reported to the caller as 503, with the exception's message inside the JSON envelope and its
 * Retry-After header, if any.
 */
@Provider
public class ServiceUnavailableExceptionMapper implements ExceptionMapper<ServiceUnavailableException> {

    @Override
    public Response toResponse(ServiceUnavailableException exception) {
        Trace.debug(exception);
        // When the exception's response has no Retry-After, getHeaderString yields null and
        // header(name, null) leaves that header off the built response, so no empty Retry-After is
        // sent.
        return Response.status(Response.Status.SERVICE_UNAVAILABLE)
                .entity(new ApiResponse(new ApiError(
                        Response.Status.SERVICE_UNAVAILABLE.getStatusCode(), exception.getMessage())))
                .header(HttpHeaders.RETRY_AFTER, exception.getResponse().getHeaderString(HttpHeaders.RETRY_AFTER))
                .type(MediaType.APPLICATION_JSON)
                .build();
    }
}
