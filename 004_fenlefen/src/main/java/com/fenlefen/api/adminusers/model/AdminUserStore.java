/*
 * Admin user store model that adds lookups, credential checks and deep copying to the fields it
 * inherits from AdminUserStoreDAO: users, roles, per-type unique id counters, and hashed
 * credentials keyed by user id. Two older maps are kept for reading older stores. postLoad hashes
 * the passwords in the credentials map into the matching credential history and then empties that
 * map. validateUser reads only the hashed credentials, so it should run after postLoad.
 * incrementVersion stamps each change with a new version and timestamp.
 */
package com.fenlefen.api.adminusers.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.authn.FenlefenAuthNException;
import com.fenlefen.common.base64.Decoder;
import com.fenlefen.common.crypto.Digest;
import com.fenlefen.common.crypto.DigestUtils;
import com.fenlefen.domain.rbac.AdminUser;
import com.fenlefen.domain.rbac.AdminUserCredentials;
import com.fenlefen.domain.rbac.AdminUserRole;
import com.fenlefen.domain.rbac.AdminUserStoreDAO;
import com.fenlefen.dwe.Service;
import com.fenlefen.security.auth.UsernameAuthN;
import com.fenlefen.security.password.PasswordValidateRequest;
import com.fenlefen.trace.Trace;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlTransient;

@Summary("The admin user store")
@Description("The admin user store")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdminUserStore extends AdminUserStoreDAO implements Cloneable {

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
	 * Linear scan comparing ids with equals; returns null when none matches, so a null argument
	 * finds nothing.
	 */
	public AdminUser getAdminUser(String id) {
		for (AdminUser u : adminUsers) {

			if (u.getId().equals(id)) {
				return u;
			}
		}
		return null;
	}

	public AdminUserRole getAdminUserRole(String id) {
		for (AdminUserRole r : adminUserRoles) {
			if (r.getId().equals(id)) {
				return r;
			}
		}
		return null;

	}

	/**
	 * Older map of user id to Base64-encoded encrypted password, used only by the deprecated
	 * accessors.
	 */
	private Map<String, String> adminUserPasswords = new HashMap<String, String>();

	/**
	 * Older map of key to password, which postLoad migrates and then empties.
	 */
	private Map<String, String> credentials = new HashMap<String, String>();

	@XmlTransient	
	@Deprecated
	public String getUserEncryptedPassword(String userID) {
		return adminUserPasswords.get(userID);
	}

	@XmlTransient	
	@Deprecated
	public void setUserEncryptedPassword(String userID, String encryptedPassword) {
		adminUserPasswords.put(userID, encryptedPassword);
	}

	@XmlTransient
	@Deprecated
	public void setAdminUserPasswords(Map<String, String> adminUserPasswords) {
		this.adminUserPasswords = adminUserPasswords;
	}

	@XmlTransient
	@Deprecated
	public void setCredentials(Map<String, String> credentials) {
		this.credentials = credentials;
	}

	@XmlTransient
	@Deprecated
	public String getUserPassword(String userID) throws GeneralSecurityException {
		// Reverses the stored form: the value is Base64-decoded and then decrypted with the
		// service's password cipher; null when the user has no entry. new String uses the platform
		// default charset.
		String encryptedPassword = adminUserPasswords.get(userID);
		if (encryptedPassword == null) {
			return null;
		}

		// decode the base64encoded, encrypted password
		byte[] encryptedPasswordBytes = Decoder.decode(encryptedPassword);

		byte[] passwordBytes = Service.getInstance().getPasswordCipher().decrypt(encryptedPasswordBytes);

		return new String(passwordBytes);
	}

	/**
	 * NON_EMPTY inclusion leaves the credentials map out of JSON once postLoad has emptied it.
	 */
	@XmlTransient
	@Deprecated
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	public Map<String, String> getCredentials() {
		return credentials;
	}

	public void postLoad() {
		// migrate passwords from the old credentials map to the hashed credential storage
		if (credentials == null || credentials.isEmpty()) {
			return;
		}
		// A credential with no history yet gets its stored password hashed as the first entry.
		// Null values are skipped, and a credential that already has history is left untouched.
		// Example: {u1: pw} with an empty history for u1 leaves u1 with one hashed entry and the
		// map empty.
		Set<String> keySet = credentials.keySet();
		for (String key : keySet) {
			AdminUserCredentials credential = getOrCreateAdminUserCredentials(key);
			if (credential.getPasswordHistory().isEmpty()) {
				String password = credentials.get(key);
				if (password == null) {
					continue;
				}
				credential.storeNewHashedPassword(password);
			}
		}
		// The map is cleared even of skipped entries, so each entry gets only one migration
		// attempt.
		credentials.clear(); // once done, clear the migrated credentials map
	}

	@Override
	public Object clone() {
		AdminUserStore o = null;
		try {
			// If super.clone fails, the error is traced and a fresh store is used, so inherited
			// scalar fields such as version keep their defaults in that case.
			o = (AdminUserStore) super.clone();
		} catch (CloneNotSupportedException e) {
			Trace.error(e);
		}
		if(o==null) {
			o= new AdminUserStore();
		}
		// The collections are rebuilt from clones, so the copy shares no users, roles, counters or
		// credentials with this store; users and roles go into TreeSets and end up sorted by
		// natural order.
		o.adminUsers = new TreeSet<AdminUser>();
		for (AdminUser u : adminUsers) {
			o.adminUsers.add((AdminUser) u.clone());
		}
		o.adminUserRoles = new TreeSet<AdminUserRole>();
		for (AdminUserRole r : adminUserRoles) {
			o.adminUserRoles.add((AdminUserRole) r.clone());
		}

		o.uniqueIdCounters = new HashMap<EntityType, Integer>();
		for (EntityType t : uniqueIdCounters.keySet()) {
			o.uniqueIdCounters.put(t, new Integer(uniqueIdCounters.get(t).intValue()));
		}

		o.adminUserCredentials = new HashMap<String, AdminUserCredentials>();
		for (String k : adminUserCredentials.keySet()) {
			o.adminUserCredentials.put(k, (AdminUserCredentials) adminUserCredentials.get(k).clone());
		}

		return o;

	}

	/**
	 * An unknown user and a wrong password both throw FenlefenAuthNException. A user with no
	 * credentials entry or no current hash always fails.
	 */
	public AdminUser validateUser(com.fenlefen.security.auth.UsernameAuthN.UserCredentials userCred, Message m)
			throws FenlefenAuthNException {
		// Users are looked up by name, but credentials are keyed by the user's id.
		AdminUser user = getAdminUserByName(userCred.getUsername());
		if (user == null) {
			Trace.error("User does not exist");
			throw new FenlefenAuthNException(userCred.getUsername(), "User does not exist");
		}

		String storedPass = null;
		AdminUserCredentials credential = adminUserCredentials.get(user.getId());
		if (credential != null) {
			storedPass = credential.currentHashedPassword();
		}

		// The stored hash is read as a salted digest and compared with the supplied password.
		if (storedPass != null
				&& DigestUtils.verifyPassword(userCred.getPassword().toCharArray(), new Digest(storedPass, Digest.Type.SALTED))) {
			// Only with a message and a positive PASSWORD_LIFETIME is the expiry recorded, as last
			// change plus lifetime. Example: timestamp 1000 and lifetime 500 give 1500, in
			// whatever unit getPasswordTimestamp uses.
			if (m != null && AdminUserCredentials.PASSWORD_LIFETIME > 0)
				m.put("authentication.subject.passwordExpirationTime",
						credential.getPasswordTimestamp() + AdminUserCredentials.PASSWORD_LIFETIME);
			return user;
		} else {
			Trace.error("Failed to authenticate to admin user store. Invalid credentials for user");
			throw new FenlefenAuthNException(userCred.getUsername(),
					"Failed to authenticate to admin user store. Invalid credentials for user ");
		}
	}

	public AdminUser validateUser(com.fenlefen.security.auth.UsernameAuthN.UserCredentials userCred)
			throws FenlefenAuthNException {
		// Passing no message means no expiry is recorded.
		return validateUser(userCred,null);
	}

	public Collection<String> getRoleNamesForIds(Collection<String> roleIds) {
		Collection<String> rolenames = new ArrayList<String>();
		for (String id : roleIds) {
			// Unknown ids are skipped, so the result can be shorter than the input; order follows
			// the input.
			if (getAdminUserRole(id) != null) {
				rolenames.add(getAdminUserRole(id).getName());
			}
		}

		return rolenames;
	}

	public Collection<String> getRoleIdsForNames(Collection<String> roleNames) {
		Collection<String> roleIds = new ArrayList<String>();
		for (String name : roleNames) {
			// Unmatched names are dropped in the same way; order follows the input.
			if (getAdminUserRoleByName(name) != null) {
				roleIds.add(getAdminUserRoleByName(name).getId());
			}
		}
		return roleIds;
	}

	public PasswordValidateRequest buildPasswordValidateRequest(AdminUser user, String oldPassword, String newPassword) {
		PasswordValidateRequest request = new PasswordValidateRequest(oldPassword, newPassword, user.getName());
		// The user's hashed password history and last change time, from the credential keyed by
		// user id, go into the request along with the name.
		AdminUserCredentials credentials = getOrCreateAdminUserCredentials(user.getId());
		request.hashedPasswordHistory = credentials.getPasswordHistory();
		request.lastPasswordModificationTimestamp = credentials.getPasswordTimestamp();
		return request;
	}

	public void incrementVersion() {
		// The version and timestamp set here are what the authentication processor passes to
		// checkAdminUserStoreVersion.
		version++;
		timestamp = System.currentTimeMillis();
	}



}
