/*
 * Is a JAX-RS provider that turns a thrown ServiceManagerException into a JSON response.
 */
package com.fenlefen.api.servicemanager.exceptions;

import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiResponse;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ServiceManagerExceptionMapper implements ExceptionMapper<ServiceManagerException>
{
   @Override
   public Response toResponse(ServiceManagerException sme)
   {
      // Reuses the status from the exception's own response and wraps its code and message in an
      // ApiError inside an ApiResponse.
      return Response.status(sme.getResponse().getStatus())
              .entity(new ApiResponse<Object>(new ApiError(sme.getCode(), sme.getMessage())))
              .type(MediaType.APPLICATION_JSON).build();
   }

}
