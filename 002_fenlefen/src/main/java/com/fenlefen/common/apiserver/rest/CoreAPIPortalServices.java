/*
 * Mounts BaseAPIPortalServices at the root path of the client registry API and supplies its
 * store-access hooks. Each hook creates a StoreAccess from the request, from explicit credentials,
 * or from a role alone.
 */
package com.fenlefen.common.apiserver.rest;

import com.fenlefen.api.annotations.md.API;
import com.fenlefen.common.apiserver.controller.IStoreAccess;
import com.fenlefen.common.apiserver.controller.StoreAccess;

import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.HttpHeaders;

@Singleton
@Path("/")
@API("Client Registry Services")
public class CoreAPIPortalServices extends BaseAPIPortalServices {

	@Override
	protected IStoreAccess getStoreAccess(HttpServletRequest servletRequest, HttpHeaders receivedHeaders) {
		return new StoreAccess(servletRequest,receivedHeaders);
	}

	/**
	 * Role, user and password reach StoreAccess in that order.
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
