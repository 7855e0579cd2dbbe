/*
 * Authenticates callers against the admin user store and writes their role names into the message.
 * Each thread caches its own store. On every access that copy is checked against AdminUsersService
 * and swapped when the version or timestamp differs. checkCredentials validates the user, writes a
 * success or failure audit record and then builds a delimited role string. Login-threshold
 * callbacks add audit records and debug trace lines.
 */
package com.fenlefen.api.adminusers.model;

import com.fenlefen.api.adminusers.AdminUsersService;
import com.fenlefen.audit.Audit;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.authn.FenlefenAuthNException;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.domain.rbac.AdminUser;
import com.fenlefen.domain.rbac.AdminUserRole;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.security.auth.UsernameAuthN;
import com.fenlefen.security.auth.repository.AuthenticationProcessorBase;
import com.fenlefen.trace.Trace;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** 
 * An authentication processor which uses the admin user store to authenticate and 
 * assign roles to the subject.
 */
public class AdminUserStoreBridgAuthenticationProcessor extends AuthenticationProcessorBase {


	/**
	 * Each thread has its own copy of the admin user store, which is replaced
	 * when the admin users service reports a different version.
	 */
	private static ThreadLocal<AdminUserStore> adminUserStore = 
			new ThreadLocal<AdminUserStore>() {
		@Override
		protected AdminUserStore initialValue(){
			// The first access on a thread fetches the current store from the service.
			return AdminUsersService.getInstance().getAdminUserStore();
		}
		@Override
		public AdminUserStore get() {
			AdminUserStore adminUserStore = super.get();
			// The version check runs on every get, so a thread never keeps serving a store the
			// service reports as outdated.
			if(!AdminUsersService.getInstance().checkAdminUserStoreVersion(adminUserStore.getVersion(), adminUserStore.getTimestamp())) { 
				adminUserStore = AdminUsersService.getInstance().getAdminUserStore();
				Trace.debug("Update the admin user store in AdminUserStoreBridge to version '" + adminUserStore.getVersion() + "'");
				set(adminUserStore);
			}
			return adminUserStore;
		}
	};  
	/**
	 * Check the credentials
	 */
	public void checkCredentials(UsernameAuthN.UserCredentials userCred,Message m,boolean hasToAuthN) throws FenlefenAuthNException {
		// One snapshot is taken, so validation and role lookup both use the same store even if the
		// cached copy is replaced meanwhile.
		AdminUserStore copyAdminUserStore = adminUserStore.get();

		// There's a little dance required for auditing here
		InetSocketAddress inetClientAddr = (InetSocketAddress)m.get("http.request.clientaddr");
		Map<String, String> auditMeta = new HashMap<String, String>();
		// The client address is optional; without it the audit metadata stays empty.
		if (inetClientAddr != null) {
			auditMeta.put("clientAddr", inetClientAddr.getAddress().getHostAddress());
		}


		AdminUser user;
		try {
			user = copyAdminUserStore.validateUser(userCred, m);
			// Audit records are written only for a non-empty username. A failed login with a blank
			// name is still rethrown, but it is not audited.
			if ((userCred.getUsername() != null) && !userCred.getUsername().isEmpty()) {
				String auditMsg = "Admin user '" + userCred.getUsername() + "' authenticated";
				Audit.write(auditMsg,1614,userCred.getUsername(),"success","",auditMeta);
			}
		} catch (FenlefenAuthNException e) {
			if ((userCred.getUsername() != null) && !userCred.getUsername().isEmpty()) {
				String auditMsg = "Admin user '" + userCred.getUsername() + "' not authenticated";
				Audit.write(auditMsg,1614,userCred.getUsername(),"failure",e.getMessage(),auditMeta);
			}
			throw e;
		}

		String delimiter = (String) m.get("authentication.subject.role.delimiter");
		if ( delimiter != null ) {
		    delimiter = delimiter.trim();
		}
		
		// A missing or blank delimiter falls back to ":".
		if (( delimiter == null ) || delimiter.equals("")) { 
		    delimiter = ":";
		}

		Collection<String> roleIds = user.getRoles();
	    StringBuffer roles = new StringBuffer("");
	    // Each found role is followed by the delimiter, so roles admin and ops give "admin:ops:".
	    // Ids with no matching role are skipped.
	    for (String roleId : roleIds ) {
			AdminUserRole role = copyAdminUserStore.getAdminUserRole(roleId);
			if (role == null) continue;
			roles.append(role.getName());
			roles.append(delimiter);
		}
	    
	    m.put("authentication.subject.role", roles.toString());
	}
	
	public void filterAttached(ConfigContext ctx, Entity entity)
	throws EntityStoreException {
	}
	
	@Override
    public void onInvalidLoginThresholdReached(UsernameAuthN.UserCredentials user, String message,Message m) {
		// After the base handling, the event is audited as a failure under the given message.
		super.onInvalidLoginThresholdReached(user, message, m);
		Audit.write(message, 1612, user.getUsername(), "failure", "");
		if (Trace.isDebugEnabled()) {
			Trace.debug("[AdminUserStoreBridgAuthenticationProcessor] " + message);
		}
    }

    public void onInvalidLoginThresholdReset(String user, String message) {
    	// The reset is audited as a success for the named user.
    	Audit.write(message, 1613, user, "success", "");
		if (Trace.isDebugEnabled()) {
			Trace.debug("[AdminUserStoreBridgAuthenticationProcessor] " + message);
		}
    }
}
