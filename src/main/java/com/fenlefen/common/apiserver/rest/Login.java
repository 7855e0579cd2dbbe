package com.fenlefen.common.apiserver.rest;

import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.common.apiserver.controller.IStoreAccess;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The client registry's login sessions (/login) resource. Its subclass supplies the access to the client registry:
 * for the user of a request, for given credentials, or internal access with a role.
 */
public abstract class Login {

	/**
	 * Logs in with the credentials of the Authorization header (HTTP Basic) or else of the form; the store access
	 * authenticates them through the configured circuit and starts the session, whose cookies the response sets.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Summary("Creates a session for the user")
	public Response login(@Context HttpServletRequest servletRequest, @Context HttpHeaders headers,
			@FormParam("username") String username, @FormParam("password") String password) {
		IStoreAccess storeAccess = getStoreAccess(servletRequest, headers, null, username,
				password == null ? null : password.toCharArray());
		return withCookies(Response.noContent(), storeAccess).build();
	}

	/**
	 * Ends the session of the request's session cookie; the response overwrites both session cookies.
	 */
	@DELETE
	@Summary("Ends the session of the user")
	public Response logout(@Context HttpServletRequest servletRequest, @Context HttpHeaders headers) {
		IStoreAccess storeAccess = getStoreAccess(servletRequest, headers);
		storeAccess.logout();
		return withCookies(Response.noContent(), storeAccess).build();
	}

	static Response.ResponseBuilder withCookies(Response.ResponseBuilder response, IStoreAccess storeAccess) {
		for (String cookie : storeAccess.getCookies()) {
			response.header("Set-Cookie", cookie);
		}
		return response;
	}

	protected abstract IStoreAccess getStoreAccess(HttpServletRequest servletRequest, HttpHeaders receivedHeaders);

	protected abstract IStoreAccess getStoreAccess(HttpServletRequest servletRequest, HttpHeaders headers, String role, String user,
			char[] password);

	protected abstract IStoreAccess getInternalStoreAccess(String role);
}
