/*
 * Is a WebApplicationException whose response is an HTTP 500 with a JSON ApiResponse body holding
 * ApiError code 102 and the given message.
 */
package com.fenlefen.api.servicemanager.exceptions;

import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiResponse;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class InternalServerError extends WebApplicationException
{
    public InternalServerError(String message) 
    {
       super(Response.status(Response.Status.INTERNAL_SERVER_ERROR).
          entity(new ApiResponse<Object>(new ApiError(102, message))).
          type("application/json").
          build());
    }
}
