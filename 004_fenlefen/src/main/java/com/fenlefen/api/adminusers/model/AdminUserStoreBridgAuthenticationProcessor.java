/*
 * Authenticates admin users against the admin user store and publishes their role names on the
 * message. Each thread holds its own AdminUserStore from AdminUsersService and reloads it whenever
 * checkAdminUserStoreVersion rejects the held version and timestamp. checkCredentials validates
 * the user, audits success or failure with the client address when known, then joins the user's
 * role names with a delimiter taken from the message. Invalid-login threshold events are also
 * audited and traced.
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

public class AdminUserStoreBridgAuthenticationProcessor extends AuthenticationProcessorBase {


	/* hold a copy of the most up to date admin user store version available */
	private static ThreadLocal<AdminUserStore> adminUserStore = new ThreadLocal<AdminUserStore>(){

		// The first get on a thread loads the store; later gets check it again each time.
		protected AdminUserStore initialValue() {
			return AdminUsersService.getAdminUserStore();
		}

		// Each read rechecks the version: when the service reports the held version and timestamp
		// stale, a fresh store replaces it for this thread only.
		public AdminUserStore get() {
			AdminUserStore adminUserStore = super.get();
			if (!AdminUsersService.checkAdminUserStoreVersion(adminUserStore.getVersion(), adminUserStore.getTimestamp())) {
				adminUserStore = AdminUsersService.getAdminUserStore();
				Trace.debug("Update the admin user store in AdminUserStoreBridge to version '" + adminUserStore.getVersion() +"'");
				set(adminUserStore);
			}
			return adminUserStore;
		}

	};

	public void filterAttached(ConfigContext ctx, Entity entity) throws EntityStoreException {
		//Nothing to filter!
	}

	public void checkCredentials(UsernameAuthN.UserCredentials userCred, Message m,
			boolean hasToAuthN) throws FenlefenAuthNException {

		/*
		 * Operate on a copy, store in a ThreadLocal storage, and check the copy, in case of a file change
		 */

		AdminUserStore copyAdminUserStore = adminUserStore.get();
		// When the message carries a client address, its host address goes into the audit
		// metadata.
		InetSocketAddress inetClientAddr = (InetSocketAddress) m.get("http.request.clientaddr");
		Map<String, String> auditMeta = new HashMap<String, String>();
		if (inetClientAddr != null) {
			auditMeta.put("clientAddr",inetClientAddr.getAddress().getHostAddress());
		}
		AdminUser user;
		try {
			// validateUser may set the password expiry on m. A failure is audited and rethrown, so
			// the role handling below runs only for a validated user.
			user = copyAdminUserStore.validateUser(userCred, m);
			// Audits only when the username is non-empty; otherwise no audit record is written, in
			// either outcome.
			if(userCred.getUsername()!=null && !userCred.getUsername().isEmpty()) {
				String auditMsg = "Admin user '" + userCred.getUsername() + "' authenticated";
				Audit.write(auditMsg,
						1614,
						userCred.getUsername(),
						"success",
						"",
						auditMeta);
			}
		} 
		catch (FenlefenAuthNException e) {
			if(userCred.getUsername()!=null && !userCred.getUsername().isEmpty()) {
				String auditMsg = "Admin user '" + userCred.getUsername() + "' not authenticated";
				Audit.write(auditMsg,
						1614,
						userCred.getUsername(),
						"failure",
						e.getMessage(),
						auditMeta);
			}
			throw e;
		}

		// The delimiter is trimmed; a null, empty or whitespace-only value falls back to a colon.
		String delimiter = (String) m.get("authentication.subject.role.delimiter");
		if (delimiter != null)
			delimiter = delimiter.trim();

		if (delimiter == null || delimiter.equals("")) {
			delimiter = ":";
		}

		Collection<String> roleIds = user.getRoles();
		StringBuffer roles = new StringBuffer("");
		// Role ids with no matching role are skipped, and each name is followed by the delimiter,
		// trailing one included. Example: roles ops and audit with a colon give "ops:audit:"; a
		// user whose roles all fail to match gets an empty string.
		for (String roleId : roleIds) {
			AdminUserRole role = copyAdminUserStore.getAdminUserRole(roleId);
			if (role == null) continue;
			roles.append(role.getName());
			roles.append(delimiter);
		}


		m.put("authentication.subject.role", roles.toString());

	}

	@Override
	public void onInvalidLoginThresholdReached(UsernameAuthN.UserCredentials user, String message, Message m){
		// Runs the base handling first, then audits the event under code 1612 and traces it when
		// debug is on.
		super.onInvalidLoginThresholdReached(user, message, m);
		//Audit log
		Audit.write(
				message, 
				1612, 
				user.getUsername(), 
				"failure", 
				"");
		//Trace log
		if(Trace.isDebugEnabled()) Trace.debug("[AdminUserStoreBridgAuthenticationProcessor] "+message);		
	}

	public void onInvalidLoginThresholdReset(String user, String message){
		// Audits the reset as a success under code 1613; no base method is called here.
		Audit.write(
				message, 
				1613, 
				user, 
				"success", 
				"");
		if(Trace.isDebugEnabled()) Trace.debug("[AdminUserStoreBridgAuthenticationProcessor] "+message);
	}

}
