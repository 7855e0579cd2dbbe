/*
 * Holds the whole admin user store in memory as one JSON-bound object. Lookups scan the users or
 * roles by name. Ids come from per-type counters kept in the same document. Credentials are made
 * on first use per user id. Nothing reaches disk until write is called.
 */
package com.fenlefen.domain.rbac;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fenlefen.common.util.JSONOnDisk;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * The admin user store as kept in adminUsers.json: users, roles, the id counters and each
 * user's password history (keyed by user id).
 */
public class AdminUserStoreDAO {
	public static enum EntityType {
		User, Role
	}

	protected String productVersion;
	protected int version = 1;
	protected long timestamp;
	/**
	 * Loading into a TreeSet sorts by name through compareTo, so every loaded name must be
	 * non-null.
	 */
	@JsonDeserialize(as = TreeSet.class)
	protected Collection<AdminUser> adminUsers = new TreeSet<AdminUser>();
	@JsonDeserialize(as = TreeSet.class)
	protected Collection<AdminUserRole> adminUserRoles = new TreeSet<AdminUserRole>();
	/**
	 * Each value is the next number to hand out for its type; a missing entry means 1.
	 */
	protected Map<EntityType, Integer> uniqueIdCounters = new HashMap<EntityType, Integer>();
	protected Map<String, AdminUserCredentials> adminUserCredentials = new HashMap<String, AdminUserCredentials>();

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public int getVersion() {
		return version;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public Collection<AdminUser> getAdminUsers() {
		return adminUsers;
	}

	public Collection<AdminUserRole> getAdminUserRoles() {
		return adminUserRoles;
	}

	public Map<EntityType, Integer> getUniqueIdCounters() {
		return uniqueIdCounters;
	}

	public Map<String, AdminUserCredentials> getAdminUserCredentials() {
		return adminUserCredentials;
	}

	@JsonIgnore
	public AdminUsersVersion getAdminUsersVersion() {
		return new AdminUsersVersion(version, timestamp);
	}

	public AdminUser getAdminUserByName(String name) {
		for (AdminUser u : adminUsers) {
			if (u.getName().equals(name)) {
				return u;
			}
		}
		return null;
	}

	public AdminUserRole getAdminUserRoleByName(String name) {
		for (AdminUserRole r : adminUserRoles) {
			if (r.getName().equals(name)) {
				return r;
			}
		}
		return null;
	}

	/**
	 * The next id of the type: "user-1", "user-2", ... and "role-1", ...
	 */
	public String generateID(EntityType type) {
		// With an empty map, the User type yields "user-1" and stores 2, so the next call yields
		// "user-2"; the Role counter runs on its own.
		Integer counter = uniqueIdCounters.get(type);
		if (counter == null) {
			counter = 1;
		}
		uniqueIdCounters.put(type, counter + 1);
		return (type == EntityType.User ? "user-" : "role-") + counter;
	}

	public AdminUserCredentials getOrCreateAdminUserCredentials(String userID) {
		// The new credentials are put into the map, so later calls and write see the same object
		// that storePassword changes.
		AdminUserCredentials credentials = adminUserCredentials.get(userID);
		if (credentials == null) {
			credentials = new AdminUserCredentials();
			adminUserCredentials.put(userID, credentials);
		}
		return credentials;
	}

	/**
	 * Keeps the salted hash of the user's new password; the caller writes the store.
	 */
	public void storePassword(String userID, char[] password) throws GeneralSecurityException {
		getOrCreateAdminUserCredentials(userID).storeNewPassword(password);
	}

	/** Writes the store to adminUsers.json in the directory. */
	public void write(File adminUsersDir) {
		// Writes the fields as they stand; version and timestamp are not changed here.
		new JSONOnDisk<AdminUserStoreDAO>().write(this, adminUsersDir, "adminUsers.json");
	}
}
