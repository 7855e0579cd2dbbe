package com.fenlefen.common.apiserver.rest;

import com.fenlefen.common.apiserver.controller.IStoreAccess;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

/**
 * The client registry's OAuth authorizations (/authorizations) resource. Its subclass supplies the access to the client registry:
 * for the user of a request, for given credentials, or internal access with a role.
 */
public abstract class BaseAPIAuthorizationService {

	protected abstract IStoreAccess getStoreAccess(HttpServletRequest servletRequest, HttpHeaders receivedHeaders);

	protected abstract IStoreAccess getStoreAccess(HttpServletRequest servletRequest, HttpHeaders headers, String role, String user,
			char[] password);

	protected abstract IStoreAccess getInternalStoreAccess(String role);
}
