package com.fenlefen.security.password;

/**
 * Checks that a password policy can be applied: every rule is of a known kind.
 */
public class PasswordPolicyValidator {

	public boolean isConfigIncorrect(PasswordPolicy policy) {
		if (policy == null || policy.getAssertions() == null) {
			return true;
		}
		for (Assertions group : policy.getAssertions()) {
			if (group == null || group.getAssertion() == null) {
				return true;
			}
			for (Assertion assertion : group.getAssertion()) {
				String kind = assertion.getAttr(PasswordPolicyConfig.ResourceID);
				if (kind == null || !PasswordPolicyConfig.getAssertionClassNames().containsKey(kind)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Checks an update of the current policy. */
	public boolean isConfigIncorrect(PasswordPolicy current, PasswordPolicy update) {
		return isConfigIncorrect(update);
	}
}
