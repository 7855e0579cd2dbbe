/*
 * Publishes the OAuth authorization endpoints under the authorizations path by extending
 * BaseAPIAuthorizationService and filling its three store-access factory hooks with StoreAccess.
 * The Singleton annotation means one instance serves every request, which works because none of
 * the hooks keep per-request state in fields.
 */
package com.fenlefen.common.apiserver.rest;

import com.fenlefen.api.annotations.md.API;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.common.apiserver.controller.IStoreAccess;
import com.fenlefen.common.apiserver.controller.StoreAccess;

import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.HttpHeaders;

@Singleton
@Path("/authorizations")
@API("OAuth Authorizations")
@Summary("The OAuth Authorizations REST API allows resource owners and admins access information regarding OAuth Authorizations given by a resource owner")
@Description("With the OAuth Authorizations REST API, a resource owner can see his/her Authorizations. A resource owner also has the ability to revoke authorizations.") 
public class CoreAPIAuthorizationService extends BaseAPIAuthorizationService{
	
	/**
	 * Builds store access from the request and its headers alone, with no explicit role or
	 * credentials.
	 */
	@Override
	protected IStoreAccess getStoreAccess(HttpServletRequest servletRequest, HttpHeaders receivedHeaders) {
		return new StoreAccess(servletRequest, receivedHeaders);
	}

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
