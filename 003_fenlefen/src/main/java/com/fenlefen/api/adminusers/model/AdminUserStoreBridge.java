package com.fenlefen.api.adminusers.model;

import com.fenlefen.api.adminusers.AdminUsersService;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.authn.FenlefenAuthNException;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.security.auth.UsernameAuthN;
import com.fenlefen.security.auth.repository.RepositoryBase;
import com.fenlefen.trace.Trace;

import java.util.Collection;

public class AdminUserStoreBridge extends RepositoryBase {
	
	// Per-thread copy of the store, refreshed when the service's store version changes
	private static ThreadLocal<AdminUserStore> adminUserStore  = new ThreadLocal<AdminUserStore>() {
		@Override
		protected AdminUserStore initialValue() {
			return AdminUsersService.getAdminUserStore();
		}

		// On every get, a thread whose copy has a different version from the service's replaces it
		// with the service's current store.
		@Override
		public AdminUserStore get() {
			AdminUserStore adminUserStore = super.get();
			if (adminUserStore.getVersion() != AdminUsersService.getAdminUserStoreVersion()) {
				adminUserStore = AdminUsersService.getAdminUserStore();
				Trace.debug("Update the admin user store in AdminUserStoreBridge to version '" + adminUserStore.getVersion() + "'");
				set(adminUserStore);
			}
			return adminUserStore;
		}
	};
	

	// Authenticates an admin user and puts the user's role names, each followed by the
	// delimiter, into the message.
	public void checkCredentials(UsernameAuthN.UserCredentials userCred, Message m, boolean hasToAuthN) throws FenlefenAuthNException {
		// Read once so the role lookups below use the same store version as the credential check.
		AdminUserStore copyAdminUserStore = adminUserStore.get();
		// Throws on bad credentials, so user is never null past this line.
		AdminUser user = copyAdminUserStore.validateUser(userCred.username, userCred.password);

		String delimiter = (String)m.get("authentication.subject.role.delimiter");
		if(delimiter!=null) delimiter = delimiter.trim();
		// A missing or blank delimiter falls back to ":".
		if(delimiter==null || delimiter.equals("")) delimiter = ":";
		
		Collection<String> roleIds = user.getRoles();
		StringBuffer roles = new StringBuffer("");
		// Every role name is followed by the delimiter, so roles "admin" and "ops" give
		// "admin:ops:", with a trailing delimiter.
		for(String roleId : roleIds) {
			AdminUserRole role = copyAdminUserStore.getAdminUserRole(roleId);
			roles.append(role.getName());
			roles.append(delimiter);
		}
		
		// Same key that getUserRoleAttribute returns.
		m.put("authentication.subject.role", roles.toString());
	}
	
	public void configure(EntityStore es, PasswordCipher cipher, Entity e) throws EntityStoreException {
		// NOP just for implementing AuthN interfaces
	}

	public void filterAttached(SolutionPack ctx, Entity entity) throws EntityStoreException {
		// NOP just for implementing AuthN interfaces
	}

	/**
	* Indicates that this repository loads the user's roles.
	*/
	public boolean loadsUserRole() { 
		return true; 
	}
	
	/**
	* The name of the attribute to set the user's role in.
	*/
	public String getUserRoleAttribute() { 
		return "authentication.subject.role"; 
	}
}
