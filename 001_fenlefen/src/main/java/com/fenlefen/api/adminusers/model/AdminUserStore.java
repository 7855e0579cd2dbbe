/*
 * Holds the admin users, roles, per-type id counters and per-user credentials inherited from
 * AdminUserStoreDAO, and adds setters for deserialization, id lookups, password checks and deep
 * copying. After a load, postLoad moves hashes left in the legacy credentials map into each user's
 * password history and empties that map. validateUser finds a user by name and checks the password
 * against the stored hash, and incrementVersion bumps the version that
 * AdminUserStoreBridgAuthenticationProcessor compares to refresh its per-thread copies.
 */
package com.fenlefen.api.adminusers.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.circuit.authn.FenlefenAuthNException;
import com.fenlefen.common.base64.Decoder;
import com.fenlefen.common.crypto.Digest;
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

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Unknown JSON properties are skipped on read, so a stored document with extra fields still loads.
 */
@Summary("The admin user store")
@Description("The admin user store")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdminUserStore extends AdminUserStoreDAO implements Cloneable {


    public AdminUserStore() {
        super();
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    
    public void setVersion(int version) {
        this.version = version;
    }
    
    /**
     * These setters assign the given collection by reference, so later changes to the caller's
     * collection show up in the store.
     */
    public void setAdminUsers( Collection<AdminUser> adminUsers ) {
        this.adminUsers = adminUsers;
    }

    public void setAdminUserRoles( Collection<AdminUserRole> adminUserRoles ) {
        this.adminUserRoles = adminUserRoles;
    }

    public void setUniqueIdCounters( Map<EntityType, Integer> uniqueIdCounters ) {
        this.uniqueIdCounters = uniqueIdCounters;
    }

    public void setAdminUserCredentials( Map<String, AdminUserCredentials> adminUserCredentials ) {
        this.adminUserCredentials = adminUserCredentials;
    }

    /**
     * Linear scan comparing ids with equals; returns the first match, or null when no user has
     * that id.
     */
    public AdminUser getAdminUser( String id ) {
        for ( AdminUser u : this.adminUsers ) {
            if ( u.getId().equals( id ) ) {
                return u;
            }
        }
        
        return null;
    }

    public AdminUserRole getAdminUserRole( String id ) {
        for ( AdminUserRole r : this.adminUserRoles ) {
            if ( r.getId().equals( id ) ) {
                return r;
            }
        }
        return null;
    }

    /**
     * Legacy map from user id to an encrypted password string, read only by getUserPassword.
     */
    private Map<String, String> adminUserPasswords = new HashMap<String, String>();

    /**
     * Legacy map from user id to an already hashed password; postLoad drains it into the per-user
     * password history.
     */
    private Map<String, String> credentials = new HashMap<String, String>();

    /*
     * Legacy support for passwords stored in the jsonmap.
     */
    @Deprecated
    @XmlTransient
    public String getUserEncryptedPassword( String userID ) {
        return adminUserPasswords.get( userID );
    }

    @Deprecated
    @XmlTransient
    public void setUserEncryptedPassword( String userID, String encryptedPassword ) {
        adminUserPasswords.put( userID, encryptedPassword );
    }

    @Deprecated
    @XmlTransient
    public void setAdminUserPasswords( Map<String, String> adminUserPasswords ) {
        this.adminUserPasswords = adminUserPasswords;
    }

    @Deprecated
    @XmlTransient
    public void setCredentials( Map<String, String> credentials ) {
        this.credentials = credentials;
    }

    @Deprecated
    @XmlTransient
    public String getUserPassword( String userID ) throws GeneralSecurityException {
        String encryptedPassword = adminUserPasswords.get( userID );
        if ( encryptedPassword == null ) {
            return null;
        }
        // The stored string is base64 decoded, decrypted with the service-wide password cipher and
        // turned into text with the platform default charset; cipher failures surface as
        // GeneralSecurityException.
        byte[] encryptedPasswordBytes = Decoder.decode( encryptedPassword );
        byte[] passwordBytes = Service.getInstance().getPasswordCipher().decrypt( encryptedPasswordBytes );
        return new String( passwordBytes );
    }

    /**
     * @return the credentials
     */
    @Deprecated
    @XmlTransient
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    public Map<String, String> getCredentials() {
        // Both Jackson annotations leave this map out of the output when it is empty, which is its
        // state after postLoad has run.
        return credentials;
    }
    
    /**
     * This should be called once the jsonmap has been loaded.
     * This ensures that anything saved using the credentials map are pulled out and put into
     * the password history.
     */
    public void postLoad() {
        // A null or empty legacy map means there is nothing to migrate, which also makes a repeat
        // call do nothing because the map is cleared at the end.
        if ( credentials == null || credentials.isEmpty() ){
            return;
        }
        Set<String> keySet = credentials.keySet();
        for ( String key : keySet){
            AdminUserCredentials credential = getOrCreateAdminUserCredentials( key );
            /*
             * The stored value is taken to be an already hashed password.
             */
            if (credential.getPasswordHistory().isEmpty() ){ 
                // Only users with an empty password history take the legacy hash; with entries for
                // u1 and u2 where u2 already has history, only u1 gets the stored value.
                String password = credentials.get( key );
                if ( password == null ){
                    continue;
                }
                credential.storeNewHashedPassword( password );
            }
        }
        // Clearing the map stops the legacy hashes being migrated again or written back out.
        credentials.clear();
    }

    @Override
    public Object clone(){
        AdminUserStore o = null;
        try {
            // super.clone copies fields shallowly, so the four collections below are rebuilt; the
            // legacy adminUserPasswords and credentials maps are not, and stay shared with the
            // original.
            o = (AdminUserStore) super.clone();
        } catch (CloneNotSupportedException e) {
            Trace.error(e);
        }
        // Deep copy the collection
        o.adminUsers = new TreeSet<AdminUser>();
        for (AdminUser u : adminUsers) {
            o.adminUsers.add((AdminUser)u.clone());
        }
        o.adminUserRoles = new TreeSet<AdminUserRole>();
        for (AdminUserRole r : adminUserRoles) {
            o.adminUserRoles.add((AdminUserRole)r.clone());
        }        
        o.uniqueIdCounters = new HashMap<EntityType, Integer>();
        for (EntityType t : uniqueIdCounters.keySet()) {
            o.uniqueIdCounters.put(t, new Integer(uniqueIdCounters.get(t)));
        }        
        o.adminUserCredentials = new HashMap<String, AdminUserCredentials>();
        for (String k : adminUserCredentials.keySet()) {
            o.adminUserCredentials.put(k, (AdminUserCredentials)adminUserCredentials.get(k).clone());
        }                
        return o;
    }
    
    /**
     * Validates a user with a username and password.
     * 
     * <p>If the password is valid, it returns the user.</p>
     * 
     * <p>If the password is invalid, or the user doesn't exist, it throws a FenlefenAuthNException.</p>
     * 
     * @param userCred
     * @return AdminUser
     * @throws FenlefenAuthNException
     */
    public AdminUser validateUser(UsernameAuthN.UserCredentials userCred) throws FenlefenAuthNException {
        // Lookup is by user name, not id; an unknown name fails before any password work.
        com.fenlefen.domain.rbac.AdminUser user = getAdminUserByName(userCred.username);
        if (user == null) {
            Trace.error("User does not exist");
            throw new FenlefenAuthNException(null, "User does not exist");
        }
        
        String storedPass = null;
        // Credentials are keyed by user id; a user with no entry or no current hash gets the same
        // invalid-credentials failure as a wrong password.
        AdminUserCredentials credential = adminUserCredentials.get(user.getId());
        if (credential != null) {
            storedPass = credential.currentHashedPassword();
        }
        if (storedPass == null || !new Digest().verifyPassword(userCred.password, storedPass)) {
            Trace.error("Failed to authenticate to admin user store. Invalid credentials for user");
            throw new FenlefenAuthNException(null, "Failed to authenticate to admin user store. Invalid credentials for user ");
        }
        return user;
    }

    /**
     * Given a collection of role id's, return the role names for those id's.
     * 
     * @param roleIds
     * @return The role names
     */
    public Collection<String> getRoleNamesForIds(Collection<String> roleIds) {
        // Unknown ids are skipped silently and input order is kept, so ids r1, x, r1 with r1 named
        // Admin give Admin, Admin.
        Collection<String> rolenames = new ArrayList<String>();
        for (String id : roleIds) {
            if (getAdminUserRole(id) != null) {
                rolenames.add(getAdminUserRole(id).getName());
            }
        }
        return rolenames;
    }
    
    /**
     * Given a collection of role names, return the role id's for those names.
     * 
     * @param roleNames
     * @return The role id's
     */
    public Collection<String> getRoleIdsForNames(Collection<String> roleNames) {
        // Mirror of getRoleNamesForIds: unknown names are dropped and duplicates repeat.
        Collection<String> roleIds = new ArrayList<String>();
        for (String name : roleNames) {
            if (getAdminUserRoleByName(name) != null) {
                roleIds.add(getAdminUserRoleByName(name).getId());
            }
        }
        return roleIds;
    }
    

    public PasswordValidateRequest buildPasswordValidateRequest( AdminUser user, String oldPassword, String newPassword ){
        
        // The request bundles the old and new password with the user's name, then takes the stored
        // hashed password history and last password change time from that user's credentials
        // entry.
        PasswordValidateRequest request = new PasswordValidateRequest( oldPassword, newPassword, user.getName() );
        AdminUserCredentials credentials = getOrCreateAdminUserCredentials( user.getId() );
        
        request.hashedPasswordHistory = credentials.getPasswordHistory();
        request.lastPasswordModificationTimestamp = credentials.getPasswordTimestamp();
        return request;
        
    }

    /**
     * The bumped version is what AdminUserStoreBridgAuthenticationProcessor compares with the
     * service's version to decide when to refetch the store.
     */
    public void incrementVersion() {
        this.version++;
        this.timestamp = System.currentTimeMillis();
    }
}
