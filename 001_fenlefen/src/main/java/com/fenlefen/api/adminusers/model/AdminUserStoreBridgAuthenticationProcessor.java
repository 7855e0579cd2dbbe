/*
 * Authenticates a user against the admin user store and writes the names of the user's roles into
 * the message as one delimited string. Each thread keeps its own store reference in a ThreadLocal
 * and swaps it for a fresh one from AdminUsersService whenever the service reports a different
 * version.
 */
package com.fenlefen.api.adminusers.model;

import com.fenlefen.api.adminusers.AdminUsersService;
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

import java.util.Collection;

public class AdminUserStoreBridgAuthenticationProcessor extends AuthenticationProcessorBase {
    
    
    /*
     * Per-thread copy of the admin user store, refreshed whenever the store's version changes.
     */
    private static ThreadLocal<AdminUserStore> adminUserStore =  new ThreadLocal<AdminUserStore>(){
        @Override
        protected AdminUserStore initialValue() {
            return AdminUsersService.getAdminUserStore();
        };
        @Override
        public AdminUserStore get(){
            // Every read compares the cached store's version with the service's current one; on a
            // mismatch the fresh store is fetched and cached for this thread.
            AdminUserStore adminUserStore = super.get();
            if ( adminUserStore.getVersion() != AdminUsersService.getAdminUserStoreVersion() ){
                adminUserStore =  AdminUsersService.getAdminUserStore();
                Trace.debug("Update the admin user store in AdminUserStoreBridge to version '" + adminUserStore.getVersion() + "'");
                this.set( adminUserStore );
            }
            return adminUserStore;
        }
    };
    
    public void checkCredentials(UsernameAuthN.UserCredentials userCred, Message m, boolean hasToAuthN) throws FenlefenAuthNException {
        // One snapshot is taken so validation and role lookups below see the same store.
        AdminUserStore copyAdminUserStore = adminUserStore.get();
        AdminUser user = copyAdminUserStore.validateUser(userCred);
        // The value is trimmed first, so a missing, empty or whitespace-only delimiter falls back
        // to a colon.
        String delimiter = (String)m.get("authentication.subject.role.delimiter");
        if (delimiter != null) delimiter = delimiter.trim();
        if (delimiter == null || delimiter.equals("")) delimiter = ":";
        
        Collection<String> roleIds = user.getRoles();
        StringBuffer roles = new StringBuffer("");
        // Unknown role ids are skipped and every name is followed by the delimiter, so roles Admin
        // and Ops with ':' give 'Admin:Ops:', and a user with no roles gives an empty string.
        for (String roleId : roleIds) {
            AdminUserRole role = copyAdminUserStore.getAdminUserRole(roleId);
            if (role == null) continue;
            roles.append(role.getName());
            roles.append(delimiter);
        }
        m.put("authentication.subject.role", roles.toString());
    }

    public void filterAttached(ConfigContext ctx, Entity entity) throws EntityStoreException {
        // Not used
    }

}
