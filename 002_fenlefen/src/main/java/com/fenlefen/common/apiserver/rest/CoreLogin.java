/*
 * Provides the login and logout endpoints by extending Login and supplying StoreAccess through the
 * three factory hooks. Unlike the sibling resources it carries no Singleton annotation, so the
 * default JAX-RS lifecycle applies, which for root resources is one instance per request.
 */
package com.fenlefen.common.apiserver.rest;

import com.fenlefen.api.annotations.md.API;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.common.apiserver.controller.IStoreAccess;
import com.fenlefen.common.apiserver.controller.StoreAccess;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.HttpHeaders;

@Path("/login")
@API("Login")
@Summary("The Login API is used to create or destroy Client Application Registry HTTP sessions.")
@Description("With the Login API, web applications can login to and logout from the Client Application Registry.") 
public class CoreLogin extends Login {

	@Override
	protected IStoreAccess getStoreAccess(HttpServletRequest servletRequest, HttpHeaders receivedHeaders) {
		return new StoreAccess(servletRequest, receivedHeaders);
	}

	/**
	 * Forwards the supplied role, user and password to StoreAccess untouched.
	 */
	@Override
	protected IStoreAccess getStoreAccess(HttpServletRequest servletRequest, HttpHeaders headers, String role, String user,
			char[] password) {
		return new StoreAccess(servletRequest, headers, role,user,password);
	}

	@Override
	protected IStoreAccess getInternalStoreAccess(String role) {
		return StoreAccess.internalWithRole(role);
	}
	

}
