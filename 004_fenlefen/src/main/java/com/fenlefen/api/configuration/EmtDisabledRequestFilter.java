/*
 * Request filter carrying the @EmtDisabled marker, the same annotation as the passphrase endpoint.
 * When the inherited isEmtEnabled check is true it aborts the request with 405 and a JSON
 * ApiResponse; otherwise the request goes through.
 */
package com.fenlefen.api.configuration;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ServerError;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@EmtDisabled
@Provider
public class EmtDisabledRequestFilter extends EmtRequestFilter implements ContainerRequestFilter {
    /**
     * abortWith ends the request before the resource method runs; returning without calling it
     * lets the request continue.
     */
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // Reject this request if EMT is enabled as this method should not be called on EMT-enabled nodes.
        if (isEmtEnabled()) {
            ServerError error = new ServerError("Method unavailable. Externally Managed Topology enabled.");

            requestContext.abortWith(Response.status(Response.Status.METHOD_NOT_ALLOWED).entity(new ApiResponse<>(error))
                    .type(MediaType.APPLICATION_JSON).build());
        }
    }
}
