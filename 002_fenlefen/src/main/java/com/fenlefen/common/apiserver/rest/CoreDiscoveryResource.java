/*
 * Offers OAuth scope discovery under the discovery path, producing JSON, by extending
 * BaseDiscoveryResource and implementing its store-access hooks with StoreAccess. The class-level
 * Produces annotation sets JSON as the response type for inherited resource methods that do not
 * declare their own.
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
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

@Path("/discovery")
@Produces(MediaType.APPLICATION_JSON)
@Singleton
@API("Scope Discovery")
@Summary("Provides a REST API for finding out information about OAuth Scopes")
@Description("Provides a REST API for finding out information about OAuth Scopes")
public class CoreDiscoveryResource extends BaseDiscoveryResource {

	@Override
	protected IStoreAccess getStoreAccess(HttpServletRequest servletRequest, HttpHeaders receivedHeaders) {
		return new StoreAccess(servletRequest,receivedHeaders);
	}

	/**
	 * A new StoreAccess is created on each call, carrying the explicit role and credentials
	 * instead of relying on headers alone.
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
