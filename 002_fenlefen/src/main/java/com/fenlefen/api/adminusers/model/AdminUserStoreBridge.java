package com.fenlefen.api.adminusers.model;

import com.fenlefen.security.auth.repository.AuthenticationProcessor;
import com.fenlefen.security.auth.repository.RepositoryBase;

/**
 * Extends the RepositoryBase for admin users store. Allows other entities which
 * need to authenticate and/or assign a subject to be configured to use the admin
 * user store for these purposes.
 */
public class AdminUserStoreBridge extends RepositoryBase {


	/**
	 * Return our own authentication processor class
	 */
	public Class<? extends AuthenticationProcessor> getAuthenticationProcessorClass() throws ClassNotFoundException {
		// This processor writes roles to "authentication.subject.role", which getUserRoleAttribute
		// must keep naming.
		return AdminUserStoreBridgAuthenticationProcessor.class;
	}


	public String getGUIComponent() {
	    return null;
	}

	
	public boolean loadsUserRole() {
		return true;
	}
	
	public String getUserRoleAttribute(){
		// This must match the key under which AdminUserStoreBridgAuthenticationProcessor stores
		// the role list.
		return "authentication.subject.role";
	}
}
