/*
 * Loads password policies from JSON built with String.format and validates change requests against
 * them. Each request is made from a credentials object whose history was filled with former
 * passwords. The PasswordStatus passed in collects the failed rules, shown as resourceID followed
 * by the rule id in parentheses. PasswordPolicyValidator is also checked for a policy that names
 * an unknown rule.
 */
package com.fenlefen.security.password;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.domain.rbac.AdminSystemCredentials;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * A password policy as stored in passwordPolicy.json checks a new password against its rules
 * and the salted history of the former ones.
 */
public class PasswordPolicyTest {

    /**
     * The %s switches the whole policy on or off. The length rule requires at least 8 characters,
     * and the history rule compares against the last 2 stored passwords.
     */
    private static final String POLICY = "{\"version\":3,\"enabled\":%s,\"assertions\":[{\"id\":\"strength\",\"enabled\":true,\"assertion\":["
            + "{\"id\":\"length\",\"attrs\":{\"resourceID\":\"RegularExpression\",\"regex\":\".{8,}\"}},"
            + "{\"id\":\"history\",\"attrs\":{\"resourceID\":\"PasswordNotInHistory\",\"count\":\"2\"}}]}]}";

    private static PasswordPolicy policy(boolean enabled) throws Exception {
        return PasswordPolicy.load(new ByteArrayInputStream(String.format(POLICY, enabled).getBytes(StandardCharsets.UTF_8)));
    }

    private static PasswordValidateRequest change(String newPassword, String... former) throws Exception {
        // A static field, so this history size applies process-wide from the first call onward.
        AdminSystemCredentials.PASSWORD_HISTORY_SIZE = 5;
        AdminSystemCredentials history = new AdminSystemCredentials();
        for (String p : former) {
            history.storeNewPassword(p.toCharArray());
        }
        // The request carries the history as stored by AdminSystemCredentials, so the policy
        // compares against salted entries, not the plain former passwords.
        return new PasswordValidateRequest(null, newPassword.toCharArray(), "admin", history.getPasswordTimestamp(), history.getPasswordHistory());
    }

    @Test
    public void rulesOfEnabledPolicyDecide() throws Exception {
        PasswordPolicy policy = policy(true);

        PasswordStatus tooShort = new PasswordStatus();
        assertFalse(policy.validate(change("short"), tooShort));
        // "short" has 5 characters, fewer than the 8 required, so only the length rule fails.
        assertEquals("[RegularExpression (length)]", tooShort.getFailed().toString());

        PasswordStatus reused = new PasswordStatus();
        // The new password equals the older of the two stored ones. It passes the length rule and
        // fails only the history rule.
        assertFalse(policy.validate(change("old-secret-1", "old-secret-1", "old-secret-2"), reused));
        assertEquals("[PasswordNotInHistory (history)]", reused.getFailed().toString());

        assertTrue(policy.validate(change("new-secret-9", "old-secret-1", "old-secret-2"), new PasswordStatus()));
    }

    @Test
    public void historyOnlyCountsTheLastPasswords() throws Exception {
        // Three passwords are stored and the rule counts 2. oldest-pass is the third most recent,
        // so reusing it is accepted.
        assertTrue(policy(true).validate(change("oldest-pass", "oldest-pass", "middle-pass", "newest-pass"), new PasswordStatus()));
    }

    @Test
    public void disabledPolicyAcceptsAnything() throws Exception {
        assertTrue(policy(false).validate(change("x"), new PasswordStatus()));
    }

    @Test
    public void configWithUnknownRuleIsIncorrect() throws Exception {
        PasswordPolicyValidator validator = new PasswordPolicyValidator();
        PasswordPolicy good = policy(true);
        assertFalse(validator.isConfigIncorrect(good));
        PasswordPolicy bad = PasswordPolicy.load(new ByteArrayInputStream(
                "{\"assertions\":[{\"assertion\":[{\"id\":\"a\",\"attrs\":{\"resourceID\":\"NoSuchRule\"}}]}]}".getBytes(StandardCharsets.UTF_8)));
        // The validator takes several policies at once. Adding one that names the resourceID
        // NoSuchRule makes the result true, although the other policy is valid.
        assertTrue(validator.isConfigIncorrect(good, bad));
    }
}
