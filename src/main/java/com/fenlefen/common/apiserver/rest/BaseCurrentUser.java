package com.fenlefen.common.apiserver.rest;

import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.common.apiserver.controller.IStoreAccess;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The client registry's current user (/currentuser) resource. Its subclass supplies the access to the client registry:
 * for the user of a request, for given credentials, or internal access with a role.
 */
public abstract class BaseCurrentUser {

	/**
	 * The user of the request's session (or of its credentials); the session and its cookies are refreshed.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Summary("Returns the current user")
	public Response getCurrentUser(@Context HttpServletRequest servletRequest, @Context HttpHeaders headers) {
		IStoreAccess storeAccess = getStoreAccess(servletRequest, headers);
		return Login.withCookies(Response.ok(storeAccess.getAuthenticatedUser()), storeAccess).build();
	}

	protected abstract IStoreAccess getStoreAccess(HttpServletRequest servletRequest, HttpHeaders receivedHeaders);

	protected abstract IStoreAccess getStoreAccess(HttpServletRequest servletRequest, HttpHeaders headers, String role, String user,
			char[] password);

	protected abstract IStoreAccess getInternalStoreAccess(String role);
}
