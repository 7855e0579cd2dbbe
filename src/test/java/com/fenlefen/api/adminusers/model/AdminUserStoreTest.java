/*
 * Reads the shipped adminUsers.json from the source tree the way the admin users controller does,
 * then checks authentication from parsed HTTP Basic credentials and the password history the
 * policy asks for. Each test loads its own store, but the history size is a static field, so it is
 * reset to 0 after every test.
 */
package com.fenlefen.api.adminusers.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.circuit.authn.FenlefenAuthNException;
import com.fenlefen.common.util.JSONOnDisk;
import com.fenlefen.domain.rbac.AdminUser;
import com.fenlefen.domain.rbac.AdminUserCredentials;
import com.fenlefen.security.auth.HttpBasicAuthN;
import com.fenlefen.security.auth.UsernameAuthN;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The shipped admin user store (adminUsers.json), read as the admin users controller reads
 * it, authenticates a user from an HTTP Basic header and keeps the password history the policy
 * asks for.
 */
public class AdminUserStoreTest {

    private static AdminUserStore shippedStore() {
        // The path is relative to the working directory, so the tests must run from the project
        // root; postLoad runs right after the read, before any lookup.
        AdminUserStore store = new JSONOnDisk<AdminUserStore>().read(new File("src/main/resources/dist/conf"), "adminUsers.json", AdminUserStore.class);
        store.postLoad();
        return store;
    }

    private static UsernameAuthN.UserCredentials basic(String user, String password) throws Exception {
        // Goes through the same Basic header parser the server uses, rather than building
        // credentials directly.
        return HttpBasicAuthN.parse("Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
    }

    @AfterEach
    public void resetPolicyLimits() {
        // A static value shared by all tests; without this reset, the size set by one test would
        // hold for the ones after it.
        AdminUserCredentials.PASSWORD_HISTORY_SIZE = 0;
    }

    @Test
    public void shippedAdminAuthenticatesWithItsRoles() throws Exception {
        AdminUserStore store = shippedStore();
        AdminUser admin = store.validateUser(basic("admin", "changeme"));
        assertEquals("admin", admin.getName());
        assertEquals("[API Server Administrator]", store.getRoleNamesForIds(admin.getRoles()).toString());
    }

    @Test
    public void wrongPasswordAndUnknownUserAreRefused() throws Exception {
        AdminUserStore store = shippedStore();
        // The password differs from the shipped one only by one capital letter and is still
        // refused.
        FenlefenAuthNException wrong = assertThrows(FenlefenAuthNException.class, () -> store.validateUser(basic("admin", "changeMe")));
        assertTrue(wrong.getMessage().contains("Invalid credentials"));
        FenlefenAuthNException unknown = assertThrows(FenlefenAuthNException.class, () -> store.validateUser(basic("nobody", "changeme")));
        assertTrue(unknown.getMessage().toLowerCase().contains("user does not exist"));
    }

    @Test
    public void newPasswordReplacesOldAndHistoryKeepsPolicySize() throws Exception {
        AdminUserStore store = shippedStore();
        AdminUser admin = store.getAdminUserByName("admin");
        // Set before storing, so both new passwords are kept under a history limit of 2.
        AdminUserCredentials.PASSWORD_HISTORY_SIZE = 2;
        store.storePassword(admin.getId(), "second-pass".toCharArray());
        store.storePassword(admin.getId(), "third-pass".toCharArray());

        assertEquals(admin, store.validateUser(basic("admin", "third-pass")));
        assertThrows(FenlefenAuthNException.class, () -> store.validateUser(basic("admin", "changeme")));
        // Three passwords have been set (the shipped one, then two more), yet the history holds
        // only 2.
        assertEquals(2, store.buildPasswordValidateRequest(admin, null, "x".toCharArray()).hashedPasswordHistory.size());
    }
}
