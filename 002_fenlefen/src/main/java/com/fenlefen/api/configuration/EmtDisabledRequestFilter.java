package com.fenlefen.api.configuration;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ServerError;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * Filter invoked when a Http request is received, which disables a endpoint when Engine's topology is externally managed
 * @see com.fenlefen.api.configuration.EmtRequestFilter
 */
@Provider
@EmtDisabled
public class EmtDisabledRequestFilter extends EmtRequestFilter implements ContainerRequestFilter
{
    /**
     * Filter Http request when 'EmtDisabled' annotation is present.
     * If EMT is enabled abort with 405 error
     */  
    public void filter(ContainerRequestContext requestContext) throws IOException
    {
        //Only filter request if external management is enabled
        if (isEmtEnabled())
        {
            // Runs only for endpoints carrying @EmtDisabled; in EMT mode the request is aborted
            // with 405 and a JSON ApiResponse, so the resource method is never called.
            ServerError error = new ServerError("Method unavailable. Externally Managed Topology enabled.");
            requestContext.abortWith(
            	Response.status(Response.Status.METHOD_NOT_ALLOWED).entity(new ApiResponse(error)).type("application/json").build());
        }
    }
}
