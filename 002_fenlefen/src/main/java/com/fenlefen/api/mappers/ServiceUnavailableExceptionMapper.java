package com.fenlefen.api.mappers;

import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.trace.Trace;

import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Reported to the caller as 400, not 503, with the exception's message inside the JSON envelope.
 */
@Provider
public class ServiceUnavailableExceptionMapper implements ExceptionMapper<ServiceUnavailableException> {

    @Override
    public Response toResponse(ServiceUnavailableException exception) {
        Trace.debug(exception);
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(new ApiResponse(new ApiError(
                        Response.Status.BAD_REQUEST.getStatusCode(), exception.getMessage())))
                .type(MediaType.APPLICATION_JSON)
                .build();
    }
}
