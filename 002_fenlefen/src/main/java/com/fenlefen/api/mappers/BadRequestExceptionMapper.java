/*
 * Turns a BadRequestException raised during request handling into a 400 response whose JSON
 * ApiResponse envelope carries an ApiError with code 400 and the exception's own message; the
 * exception is traced at debug level only.
 */
package com.fenlefen.api.mappers;

import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.trace.Trace;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class BadRequestExceptionMapper implements ExceptionMapper<BadRequestException> {
    @Override
    public Response toResponse(BadRequestException bre) {
        Trace.debug(bre);
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(new ApiResponse(new ApiError(
                        Response.Status.BAD_REQUEST.getStatusCode(),bre.getMessage())))
                .type(MediaType.APPLICATION_JSON)
                .build();
    }
}
