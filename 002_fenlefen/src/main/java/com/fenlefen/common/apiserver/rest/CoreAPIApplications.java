/*
 * Binds the applications resource path to the behaviour inherited from BaseAPIApplications and
 * supplies the store-access objects that the base class asks for. Each of the three hooks returns
 * a new StoreAccess or the internal one for a role, so this class holds no state of its own.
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
@Path("/applications")
@API("Applications")
@Summary("The Applications REST API provides application management to the API Gateways client registry")
@Description("With the Applications API, it is possible to create, delete, and manage applications in the Server")
public class CoreAPIApplications extends BaseAPIApplications {

	@Override
	protected IStoreAccess getStoreAccess(HttpServletRequest servletRequest, HttpHeaders receivedHeaders) {
		return new StoreAccess(servletRequest,receivedHeaders);
	}

	/**
	 * The credentials are forwarded unchanged, and the password array is passed on as the same
	 * reference.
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
