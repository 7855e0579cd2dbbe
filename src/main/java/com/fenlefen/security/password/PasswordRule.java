package com.fenlefen.security.password;

/**
 * The check of one kind of assertion; PasswordPolicyConfig names the class of each kind.
 */
public interface PasswordRule {
	/** @return whether the request passes the assertion */
	boolean check(PasswordValidateRequest request, Assertion assertion);
}
