/*
 * Acts as the catch-all mapper: JAX-RS picks the mapper for the closest exception type, so this
 * one handles any exception the more specific mappers in this package do not cover.
 */
package com.fenlefen.api.mappers;

import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.trace.Trace;

import javax.ws.rs.NotSupportedException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class GeneralExceptionMapper implements ExceptionMapper<Exception> {

    @Override 
    public Response toResponse(Exception exception) {
        Response response;
        // Other WebApplicationExceptions, such as a 404 NotFoundException, keep the response they
        // already carry. NotSupportedException (415) goes down the generic path instead and
        // becomes a 400.
        if (exception instanceof WebApplicationException && !(exception instanceof NotSupportedException)){
                Trace.debug(exception);
                WebApplicationException webApplicationException = (WebApplicationException)exception;
                response = webApplicationException.getResponse();
        } else {
                Trace.error(exception);
                // Handle exceptions gracefully with a 400 status code. Hide the "real" excption message
                response = Response.status(Response.Status.BAD_REQUEST).entity(
                        new ApiResponse<>(new ApiError(Response.Status.BAD_REQUEST.getStatusCode(), "This is an invalid request.")))
                        .type(MediaType.APPLICATION_JSON).build();
        }
        return response;
    }
}
