/*
 * Points VDISTDIR at the source distribution so that RbacUtil and RBACPolicy read the shipped
 * acl.json. It then checks which API paths subjects with given roles may reach, building each
 * subject's principals from a role string split by an optional delimiter.
 */
package com.fenlefen.circuit.rbac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.circuit.rbac.policy.FenlefenPrincipal;
import com.fenlefen.circuit.rbac.policy.RBACPolicy;

import java.io.File;

import javax.security.auth.Subject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The roles the authentication passes on are checked against the shipped RBAC policy
 * (acl.json): role permissions and the paths each permission opens.
 */
public class RbacUtilTest {

    @BeforeAll
    public static void shippedDistribution() {
        // Set before any test so the policy is read from src/main/resources/dist.
        System.setProperty("VDISTDIR", new File("src/main/resources/dist").getAbsolutePath());
    }

    private static Subject subject(String roles, String delimiter) {
        Subject subject = new Subject();
        subject.getPrincipals().addAll(RbacUtil.getPrincipals(roles, delimiter));
        return subject;
    }

    @Test
    public void rolePermissionsDecideThePaths() {
        Subject developer = subject("Policy Developer:", null);
        assertTrue(RbacUtil.isAllowed(developer, "/api/deployment/group/group-2/archive"));
        assertTrue(RbacUtil.isAllowed(developer, "/api/adminusers/users/password"));
        // Policy Developer may use the password path under /api/adminusers/users but not the users
        // path itself.
        assertFalse(RbacUtil.isAllowed(developer, "/api/adminusers/users"));
        // Guest has no permissions (see the test below), so access here comes from API Server
        // Administrator.
        assertTrue(RbacUtil.isAllowed(subject("Guest|API Server Administrator", "|"), "/api/adminusers/users"));
        // A subject with no roles is refused.
        assertFalse(RbacUtil.isAllowed(subject(null, null), "/api/monitoring/summary"));
    }

    @Test
    public void unknownRoleHasNoPermissions() {
        RBACPolicy policy = RBACPolicy.getPolicy();
        assertNull(policy.getACLPermissions(new FenlefenPrincipal("Guest")));
        // The number of permissions Policy Developer has in the shipped acl.json; editing that
        // file changes it.
        assertEquals(4, policy.getACLPermissions(new FenlefenPrincipal("Policy Developer")).size());
    }
}
