/*
 * Exposes the import and export endpoints of BaseAPIMigrate under the migrate path and gives that
 * base class StoreAccess objects to work through. Only the store-access hooks are supplied here;
 * the migration behaviour itself, including any password-based encryption of exports, is
 * inherited.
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
@Path("/migrate")
@API("Migrate")
@Summary("The Migration REST API provides application migration of the client registry")
@Description("With the Migrate API, it is possible to import & export applications to and from the Client Registry "
		+ "for onboarding & upgrading. If a password is supplied the exports are encrypted with the PbeWithSHAAnd3_KeyTripleDES_CBC cipher.")
public class CoreAPIMigrate extends BaseAPIMigrate {

	@Override
	protected IStoreAccess getStoreAccess(HttpServletRequest servletRequest, HttpHeaders receivedHeaders) {
		return new StoreAccess(servletRequest,receivedHeaders);
	}

	@Override
	protected IStoreAccess getStoreAccess(HttpServletRequest servletRequest, HttpHeaders headers, String role, String user,
			char[] password) {
		return new StoreAccess(servletRequest, headers, role,user,password);
	}

	/**
	 * Scopes store access to the given role without any servlet request, headers or user
	 * credentials.
	 */
	@Override
	protected IStoreAccess getInternalStoreAccess(String role) {
		return StoreAccess.internalWithRole(role);
	}

	
}
