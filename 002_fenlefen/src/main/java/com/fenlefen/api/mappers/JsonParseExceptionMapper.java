/*
 * Answers a Jackson JsonParseException, raised for malformed JSON text, with the same fixed 400
 * "Invalid JSON format" envelope as the mapping-error mapper, so the parser's detail appears only
 * in the debug trace.
 */
package com.fenlefen.api.mappers;

import com.fasterxml.jackson.core.JsonParseException;
import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.trace.Trace;

import javax.annotation.Priority;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(1)
public class JsonParseExceptionMapper implements ExceptionMapper<JsonParseException> {

    @Override
    public Response toResponse(JsonParseException bre) {
        Trace.debug(bre);
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(new ApiResponse(new ApiError(
                        Response.Status.BAD_REQUEST.getStatusCode(),"Invalid JSON format")))
                .type(MediaType.APPLICATION_JSON)
                .build();
    }
}
