/*
 * In-memory admin user store that adds setters, lookups, cloning and authentication to the fields
 * it inherits from AdminUserStoreDAO. Users, roles, id counters and per-user credentials share one
 * instance. clone gives callers a deep copy of those four parts, and incrementVersion stamps each
 * change with a new version and timestamp. postLoad must run after deserializing an older file, so
 * that legacy plain credential entries move into the password history before any validateUser
 * call.
 */
package com.fenlefen.api.adminusers.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.authn.FenlefenAuthNException;
import com.fenlefen.common.crypto.Digest;
import com.fenlefen.common.crypto.DigestUtils;
import com.fenlefen.domain.rbac.AdminUser;
import com.fenlefen.domain.rbac.AdminUserCredentials;
import com.fenlefen.domain.rbac.AdminUserRole;
import com.fenlefen.domain.rbac.AdminUserStoreDAO;
import com.fenlefen.security.auth.UsernameAuthN;
import com.fenlefen.security.password.PasswordValidateRequest;
import com.fenlefen.security.util.SecureString;
import com.fenlefen.trace.Trace;

import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

@Summary("The admin user store")
@Description("The admin user store")
@JsonIgnoreProperties(ignoreUnknown=true)
public class AdminUserStore extends AdminUserStoreDAO implements Cloneable {

	public AdminUserStore(){
		super();
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setAdminUsers(Collection<AdminUser> adminUsers) {
		this.adminUsers = adminUsers;
	}

	public void setAdminUserRoles(Collection<AdminUserRole> adminUserRoles) {
		this.adminUserRoles = adminUserRoles;
	}

	public void setUniqueIdCounters(Map<EntityType, Integer> uniqueIdCounters) {
		this.uniqueIdCounters = uniqueIdCounters;
	}

	public void setAdminUserCredentials(Map<String, AdminUserCredentials> adminUserCredentials) {
		this.adminUserCredentials = adminUserCredentials;
	}

	/**
	 * This is a linear scan that returns the first user whose id matches, or null when none does.
	 */
	public AdminUser getAdminUser(String id) {
		for (AdminUser u : adminUsers ) {
			if (u.getId().equals(id)) {
				return u;
			}
		}
		return null;
	}

	/**
	 * This is a linear scan over the roles with the same first-match-or-null rule.
	 */
	public AdminUserRole getAdminUserRole(String id) {
		for (AdminUserRole r : adminUserRoles) {
			if (r.getId().equals(id)) {
				return r;
			}
		}
		return null;
	}
	
	// These fields and methods are used to load admin users from older versions of the
	// admin users store format and are retained for backwards compatibility.
	private Map<String, String> adminUserPasswords = new HashMap<>();
	/**
	 * This is a legacy map from user id to a stored password value, which postLoad consumes.
	 */
	private Map<String, String> credentials = new HashMap<>();
	
	@XmlTransient
	/** Used for internal storage purposes - should NOT be used by end users */
	@Deprecated
	public String getUserEncryptedPassword(String userID) {
		return adminUserPasswords.get(userID);
	}
	
	/** Used for internal storage purposes - should NOT be used by end users */
	@XmlTransient
	@Deprecated
	public void setUserEncryptedPassword(final String userID, final String encryptedPassword) {
		adminUserPasswords.put(userID, encryptedPassword);
	}
	
	/** Used for internal storage purposes - should NOT be used by end users */
	@XmlTransient
	@Deprecated
	public void setAdminUserPasswords(Map<String, String> adminUserPasswords) {
		this.adminUserPasswords = adminUserPasswords;
	}
	
	/** Used for internal storage purposes - should NOT be used by end users */
	@XmlTransient
	@Deprecated
	public void setCredentials(Map<String, String> credentials) {
		this.credentials = credentials;
	}

	/** Used for internal storage purposes - should NOT be used by end users */
	@XmlTransient
	@Deprecated
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Map<String, String> getCredentials() {
		return credentials;
	}
	
	/**
	 * Copies each legacy entry into the hashed password history for users whose history is still
	 * empty, and skips null values. Clearing the map at the end makes a second call a no-op. It
	 * also makes getCredentials omit the map from JSON, because of NON_EMPTY.
	 */
	public void postLoad() {		
		if ( credentials == null || credentials.isEmpty() ) {
			return;
		}
		
		Set<String> keySet = credentials.keySet();
		for ( String key : keySet ) {
			AdminUserCredentials credential = getOrCreateAdminUserCredentials(key);

			// only update the credentials if they haven't been stored yet
			if ( credential.getPasswordHistory().isEmpty() ) {
				String password = credentials.get(key);
				if ( password == null ) {
					continue;
				}


				// The legacy value is stored as an already hashed password, not hashed again.
				credential.storeNewHashedPassword(password);
			}
		}
		
		credentials.clear();
	}
	/* Backwards compatibility */
	
	@Override
	public Object clone() {

		AdminUserStore o = null;

		try {
			// If the superclass clone fails, the error is traced and a fresh store is used
			// instead, which then holds only the deep-copied collections below.
			o = (AdminUserStore)super.clone();
		} catch ( CloneNotSupportedException e ) {
			Trace.error(e);
		}
		
		if ( o == null ) {
			o = new AdminUserStore();
		}
		
		// Deep Clone the Admin Users
		o.adminUsers = new TreeSet<AdminUser>();
		for ( AdminUser u : adminUsers ){
			o.adminUsers.add((AdminUser)u.clone());
		}

		// Deep Clone the Admin User Roles
		o.adminUserRoles = new TreeSet<AdminUserRole>();
		for (AdminUserRole r : adminUserRoles) {
			o.adminUserRoles.add((AdminUserRole)r.clone());
		}

		// Deep Clone the Unique Id Counters
		o.uniqueIdCounters = new HashMap<EntityType, Integer>();
		for ( EntityType t : uniqueIdCounters.keySet() ) {
			o.uniqueIdCounters.put(t, new Integer(uniqueIdCounters.get(t).intValue()));
		}
		

		// Each credentials entry is cloned, so a password change on the copy does not alter the
		// original's history.
		o.adminUserCredentials = new HashMap<>();
		for (String k : adminUserCredentials.keySet()) {
			o.adminUserCredentials.put(k, (AdminUserCredentials)(adminUserCredentials.get(k)).clone());
		}
		
		return o;
	}
	
	public AdminUser validateUser(UsernameAuthN.UserCredentials userCred, Message m) throws FenlefenAuthNException {
    	// The user is found by name, but credentials are keyed by user id. Authentication fails if
    	// the user is missing, has no credentials entry, has no current hash, or the password does
    	// not verify against the salted digest.
    	AdminUser user = getAdminUserByName(userCred.getUsername());
		if (user == null) {
			Trace.error("User does not exist");
			throw new FenlefenAuthNException(userCred.getUsername(), "User does not exist");
		}
		
		AdminUserCredentials credential = adminUserCredentials.get(user.getId());
		if (credential != null) {
			// Try-with-resources closes the SecureString whether verification passes or throws.
			try ( SecureString storedPass = new SecureString(credential.currentHashedPassword());) {
				if ((storedPass.getChars() == null) || !DigestUtils.verifyPassword(userCred.getPassword(), new Digest(storedPass.getChars(),Digest.Type.SALTED))) {
					Trace.error("Failed to authenticate to admin user store. Invalid credentials for user");
					throw new FenlefenAuthNException(userCred.getUsername(), "Failed to authenticate to admin user store. Invalid credentials for user ");
				}
			}

			// The expiry is written only when a lifetime is set. For example, a password timestamp
			// of 1000 and a lifetime of 500 put 1500 in the message.
			if (m != null && AdminUserCredentials.PASSWORD_LIFETIME > 0) {
				m.put("authentication.subject.passwordExpirationTime", credential.getPasswordTimestamp() + AdminUserCredentials.PASSWORD_LIFETIME);
			}
		} else {
			Trace.error("Failed to authenticate to admin user store. Invalid credentials for user");
			throw new FenlefenAuthNException(userCred.getUsername(), "Failed to authenticate to admin user store. Invalid credentials for user ");
		}

		return user;
	}

	public AdminUser validateUser(UsernameAuthN.UserCredentials userCred) throws FenlefenAuthNException {
		return validateUser(userCred, null);
	}

	/**
	 * Unknown ids are skipped silently and duplicates are kept, so {"r1","x","r1"} gives two
	 * copies of r1's name.
	 */
	public Collection<String> getRoleNamesForIds(Collection<String> roleIds) {
		Collection<String> rolenames = new ArrayList<String>();
		for (String id : roleIds) {
			if (getAdminUserRole(id) != null) {
				rolenames.add(getAdminUserRole(id).getName());
			}
		}
		return rolenames;
	}

	/**
	 * This mirrors getRoleNamesForIds: unknown names are dropped and the order of the input is
	 * kept.
	 */
	public Collection<String> getRoleIdsForNames(Collection<String> roleNames) {
		Collection<String> roleIds = new ArrayList<String>();
		for (String name : roleNames) {
			if (getAdminUserRoleByName(name) != null) {
				roleIds.add(getAdminUserRoleByName(name).getId());
			}
		}

		return roleIds;
	}
	
	/**
	 * The old and new passwords and the user name go into the request, while history and
	 * last-change time come from the user's credentials entry.
	 */
	public PasswordValidateRequest buildPasswordValidateRequest(
			AdminUser user, char[] oldPassword, char[] newPassword) {
		
		PasswordValidateRequest request = new PasswordValidateRequest(
				oldPassword, 
				newPassword, 
				user.getName());

		AdminUserCredentials credentials = getOrCreateAdminUserCredentials(user.getId());
		
		request.hashedPasswordHistory = credentials.getPasswordHistory();
		request.lastPasswordModificationTimestamp = credentials.getPasswordTimestamp();
		
		return request;
	}
	
	/**
	 * The version and timestamp pair is what readers compare to detect a stale copy of the store.
	 */
	public void incrementVersion(){
		version++;
		timestamp = System.currentTimeMillis();
	}
}
