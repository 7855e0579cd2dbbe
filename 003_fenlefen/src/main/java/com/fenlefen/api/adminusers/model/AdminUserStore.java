/*
 * Keeps the admin users, their roles, their encrypted passwords keyed by user id, and per-type id
 * counters in one object that is written to disk as adminUsers.json. Users and roles live in sets
 * sorted by name, so lookups by id or name scan them one by one. New users and roles get ids from
 * generateID, passwords pass through the service's password cipher and a base64 codec, and
 * validateUser ties name lookup, decryption and comparison together. Changes stay in memory until
 * write is called.
 */
package com.fenlefen.api.adminusers.model;

import com.fenlefen.api.JSONOnDisk;
import com.fenlefen.circuit.authn.FenlefenAuthNException;
import com.fenlefen.common.base64.Decoder;
import com.fenlefen.common.base64.Encoder;
import com.fenlefen.dwe.Service;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement
@XmlType(propOrder = {"productVersion", "version", "adminUsers", "adminUserPasswords", "adminUserRoles", "uniqueIdCounters"})

public class AdminUserStore implements Cloneable {
	private @XmlElement String productVersion;
	// AdminUserStoreBridge compares this against the service's current store version and replaces
	// its per-thread copy when they differ.
	private @XmlElement int version = 1; // Version of the admin user store
	private @XmlElement Collection<AdminUser> adminUsers = new TreeSet<AdminUser>();
	// Maps user id to the base64 text of the encrypted password, as produced by setUserPassword.
	private @XmlElement Map<String,String> adminUserPasswords = new HashMap<String,String>();
	private @XmlElement Collection<AdminUserRole> adminUserRoles = new TreeSet<AdminUserRole>();
	// Holds the next number to hand out for each entity type; a missing entry means numbering
	// starts at 1.
	private @XmlElement Map<EntityType, Integer> uniqueIdCounters = new HashMap<EntityType, Integer>();
	
	public String getProductVersion() { return productVersion; }
	public int getVersion() { return version; }
	public Collection<AdminUser> getAdminUsers() { return adminUsers; }
	public Map<String,String> getAdminUserPasswords() { return adminUserPasswords; }
	public Collection<AdminUserRole> getAdminUserRoles() { return adminUserRoles; }
	public Map<EntityType, Integer> getUniqueIdCounters() { return uniqueIdCounters; } 

	public void setProductVersion(String productVersion) { this.productVersion = productVersion; }
	public void setVersion(int version) { this.version = version; }
	public void setAdminUsers(Collection<AdminUser> adminUsers) { this.adminUsers = adminUsers; }
	public void setAdminUserPasswords(Map<String,String> adminUserPasswords) { this.adminUserPasswords = adminUserPasswords; }
	public void setAdminUserRoles(Collection<AdminUserRole> adminUserRoles) { this.adminUserRoles = adminUserRoles; }
	public void setUniqueIdCounters(Map<EntityType, Integer> uniqueIdCounters) { this.uniqueIdCounters = uniqueIdCounters; }	
	
	public static enum EntityType {
		User, Role;
	} 

	// Scans every user comparing ids and returns null when none matches.
	public AdminUser getAdminUser(String id) {
		for (AdminUser u : adminUsers) {
			if (u.getId().equals(id)) return u;
		}
		return null;
	}

	public AdminUser getAdminUserByName(String name) {
		for (AdminUser u : adminUsers) {
			if (u.getName().equals(name)) return u;
		}
		return null;
	}
	
	public AdminUserRole getAdminUserRole(String id) {
		for (AdminUserRole r : adminUserRoles) {
			if (r.getId().equals(id)) return r;
		}
		return null;
	}

	public AdminUserRole getAdminUserRoleByName(String name) {
		for (AdminUserRole r : adminUserRoles) {
			if (r.getName().equals(name)) return r;
		}
		return null;
	}
	
	// Takes a plaintext password for the specified user
	// **NOTE** IT IS UP TO THE CALLER TO WRITE THE ADMIN USER STORE TO DISK
	@XmlTransient
	public void setUserPassword(String userID, String unencryptedPassword) throws GeneralSecurityException {
		// Encrypts the password's bytes, taken in the platform default charset, with the service's
		// cipher and then base64 encodes them; getUserPassword reverses both steps.
		adminUserPasswords.put(userID, Encoder.encode(Service.getInstance().getPasswordCipher().encrypt(unencryptedPassword.getBytes())));
	}

	// Returns the encrypted password for the specified user
	@XmlTransient
	public String getUserEncryptedPassword(String userID) {
		return adminUserPasswords.get(userID);
	}

	// Sets the encrypted password for the specified user
	// **NOTE** IT IS UP TO THE CALLER TO WRITE THE ADMIN USER STORE TO DISK
	@XmlTransient
	public void setUserEncryptedPassword(String userID, String encryptedPassword) {
		adminUserPasswords.put(userID, encryptedPassword);
	}
	
	// Returns the plaintext password for the specified user
	@XmlTransient
	public String getUserPassword(String userID) throws GeneralSecurityException {
		String encryptedPassword = adminUserPasswords.get(userID);

		// A user with no stored password yields null rather than an exception, which validateUser
		// treats as a failed login.
		if (encryptedPassword == null) return null;
		
		byte[] encryptedPasswordBytes = Decoder.decode(encryptedPassword);
		byte[] passwordBytes = Service.getInstance().getPasswordCipher().decrypt(encryptedPasswordBytes);
		return new String(passwordBytes);
	}
	
	// Returns the prefix plus the current counter and stores the counter plus one. With no User
	// entry yet the id is user-1 and the map then holds 2, so the next call gives user-2; the
	// counters are serialized with the store, so numbering continues after it is written and read
	// back.
	public String generateID(EntityType type) {
		String id = null;
		Integer counter;
		String prefix = "";

		switch(type) {
			case User: prefix = "user-"; break; 
			case Role: prefix = "role-"; break;
		}

		counter = uniqueIdCounters.get(type);
		if (counter == null) {
			counter = 1;
		}
		id = prefix + counter;

		uniqueIdCounters.put(type, ++counter);

		return id;
	}
	
	public Object clone() {
		AdminUserStore o = null;
		try {
			o = (AdminUserStore) super.clone();
		} catch (CloneNotSupportedException e) {
			Trace.error(e);
		}
		
		// The copy from super.clone shares every collection with this store, so each one is
		// rebuilt here to keep changes to the copy away from the original.
		o.adminUsers = new TreeSet<AdminUser>();
		for (AdminUser u : this.adminUsers) {
			o.adminUsers.add((AdminUser)u.clone());
		}
		
		o.adminUserRoles = new TreeSet<AdminUserRole>();
		for (AdminUserRole r : this.adminUserRoles) {
			o.adminUserRoles.add((AdminUserRole)r.clone());
		}
		
		// The values are immutable strings, so copying the map entries is enough.
		o.adminUserPasswords = new HashMap<String,String>(this.adminUserPasswords);
		
		o.uniqueIdCounters = new HashMap<EntityType, Integer>();
		for (EntityType t : this.uniqueIdCounters.keySet()) {
			o.uniqueIdCounters.put(t, new Integer(this.uniqueIdCounters.get(t).intValue()));
		}
				
		return o;
	}

	// Returns the user only when the name exists, a password is stored and it matches. Every other
	// case, including a cipher failure, ends in FenlefenAuthNException.
	public AdminUser validateUser(String username, String password) throws FenlefenAuthNException {
		try {
			AdminUser user = this.getAdminUserByName(username);
			if (user != null) {
				String storedPassword = this.getUserPassword(user.getId());
				// MessageDigest.isEqual compares the UTF-8 bytes without stopping at the first
				// mismatch.
				if (storedPassword != null && MessageDigest.isEqual(password.getBytes(StandardCharsets.UTF_8), storedPassword.getBytes(StandardCharsets.UTF_8))) {
					return user;
				}
			}
		} catch (GeneralSecurityException e) {
			Trace.error(e);
		}

		// Reached for an unknown name, a missing or wrong password, or a cipher error already
		// logged above.
		throw new FenlefenAuthNException("Fail to authenticate to admin user store. Invalid credentials for user '" + username + "'", username);
	}

	
	public AdminUser addAdminUser(String name, Collection<String> roleIds) {
		// Names must be unique: an existing name makes this return null and leaves both the set
		// and the id counter untouched.
		if (getAdminUserByName(name) != null) return null;
		
		AdminUser adminUser = new AdminUser(generateID(EntityType.User), name, roleIds);
		adminUsers.add(adminUser);

		return adminUser;
	}

	public AdminUserRole addAdminUserRole(String name) {
		if (getAdminUserRoleByName(name) != null) return null;
		
		// As for users, a duplicate name returns null before any id is consumed.
		AdminUserRole adminUserRole = new AdminUserRole(generateID(EntityType.Role), name);
		adminUserRoles.add(adminUserRole);

		return adminUserRole;
	}
	
	// return the names of the roles specified by the roleIds
	public Collection<String> getRoleNamesForIds(Collection<String> roleIds) {
		Collection<String> rolenames = new ArrayList<String>();
		
		// Ids with no matching role are skipped, so the result may be shorter than the input; its
		// order follows the input collection.
		for(String id : roleIds) {
			if(getAdminUserRole(id)!=null) {
				rolenames.add(getAdminUserRole(id).getName());
			}
		}
		return rolenames;
	}
	
	// return the ids of the roles specified by the roleNames
	public Collection<String> getRoleIdsForNames(Collection<String> roleNames) {
		Collection<String> roleIds = new ArrayList<String>();
		
		// Names with no matching role are dropped in the same way.
		for(String name : roleNames) {
			if(getAdminUserRoleByName(name)!=null) {
				roleIds.add(getAdminUserRoleByName(name).getId());
			}
		}
		return roleIds;
	}

	public void write(String adminUsersDirname) {
		File adminUsersDir = new File(adminUsersDirname);
		write(adminUsersDir);
	}

	public void write(File adminUsersDir) {
		JSONOnDisk<AdminUserStore> writer = new JSONOnDisk<AdminUserStore>();
		// Writes to the fixed file name adminUsers.json inside the given directory.
		writer.write(this, adminUsersDir, "adminUsers.json");		
	}
}
