/*
 * Wraps a role name as a Principal whose equality and hash depend only on that name,
 * case-sensitively, so equal role names collapse into one entry of a set.
 */
package com.fenlefen.circuit.rbac.policy;

import java.security.Principal;

/**
 * A role of an authenticated user, as access control knows it.
 */
public class FenlefenPrincipal implements Principal {
	private final String name;

	public FenlefenPrincipal(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof FenlefenPrincipal && name.equals(((FenlefenPrincipal) other).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
