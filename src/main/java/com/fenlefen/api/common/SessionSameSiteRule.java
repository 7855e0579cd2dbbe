package com.fenlefen.api.common;

/**
 * The SameSite attribute of a session cookie.
 */
public enum SessionSameSiteRule {
	None, Lax, Strict;

	/** @return the rule named (ignoring case), None for a missing or unknown name */
	public static SessionSameSiteRule fromString(String name) {
		for (SessionSameSiteRule rule : values()) {
			if (rule.name().equalsIgnoreCase(name)) {
				return rule;
			}
		}
		return None;
	}
}
