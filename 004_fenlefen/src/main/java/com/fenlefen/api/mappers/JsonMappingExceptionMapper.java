/*
 * Answers a Jackson JsonMappingException, raised when JSON cannot be bound to the expected type,
 * with a 400 JSON ApiResponse. The fixed text "Invalid JSON format" replaces the exception's
 * message, so no detail of the failure reaches the caller.
 */
package com.fenlefen.api.mappers;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.trace.Trace;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class JsonMappingExceptionMapper implements ExceptionMapper<JsonMappingException> {

    @Override
    public Response toResponse(JsonMappingException bre) {
        Trace.debug(bre);
        return Response.status(Response.Status.BAD_REQUEST).entity(
                new ApiResponse<>(new ApiError(Response.Status.BAD_REQUEST.getStatusCode(), "Invalid JSON format")))
                .type(MediaType.APPLICATION_JSON).build();
    }
}
