/*
 * Catch-all mapper for any exception that no mapper for a nearer exception type handles, since
 * JAX-RS picks the mapper whose type is closest to the thrown class.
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
        Response result;
        // A WebApplicationException already carries its own response, which is passed through
        // unchanged; NotSupportedException is excluded and, like every other exception, is logged
        // as an error and answered with a generic 400 that does not reveal its message.
        if (exception instanceof WebApplicationException && !(exception instanceof NotSupportedException)) {
            Trace.debug(exception);
            WebApplicationException webApplicationException = (WebApplicationException) exception;
            result = webApplicationException.getResponse();

        } else {
            Trace.error(exception);
            result = Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ApiResponse(new ApiError(
                            Response.Status.BAD_REQUEST.getStatusCode(),"This is an invalid request.")))
                    .type(MediaType.APPLICATION_JSON)
                    .build();
        }

        return result;
    }
}
