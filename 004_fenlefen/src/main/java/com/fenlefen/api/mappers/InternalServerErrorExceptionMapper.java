/*
 * Maps an InternalServerErrorException to a 500 reply with a JSON ApiResponse holding one ApiError
 * whose code is 500. Its message is the exception's own, so that text reaches the caller, and the
 * exception is traced at debug level only.
 */
package com.fenlefen.api.mappers;

import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.trace.Trace;

import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class InternalServerErrorExceptionMapper implements ExceptionMapper<InternalServerErrorException> {

    @Override
    public Response toResponse(InternalServerErrorException ise) {
        Trace.debug(ise);
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
                new ApiResponse<>(new ApiError(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ise.getMessage())))
                .type(MediaType.APPLICATION_JSON).build();
    }
}
