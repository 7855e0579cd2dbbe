package com.fenlefen.circuit.rbac;

import com.fenlefen.circuit.rbac.policy.FenlefenPrincipal;
import com.fenlefen.circuit.rbac.policy.RBACPolicy;

import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.Subject;
import javax.ws.rs.core.HttpHeaders;

/**
 * Reads the authenticated user and roles that the authentication put in the request headers
 * (authentication.subject.id, authentication.subject.role split by
 * authentication.subject.role.delimiter, ":" by default), and asks the RBAC policy about them.
 */
public class RbacUtil {

	private RbacUtil() {
	}

	/** @return the user name, or null */
	public static String getUserName(HttpHeaders headers) {
		return headers.getHeaderString("authentication.subject.id");
	}

	public static Set<Principal> getPrincipals(HttpHeaders headers) {
		return getPrincipals(headers.getHeaderString("authentication.subject.role"),
				headers.getHeaderString("authentication.subject.role.delimiter"));
	}

	/** @return a principal for each role named in the list (none for a null list) */
	public static Set<Principal> getPrincipals(String roles, String delimiter) {
		Set<Principal> principals = new HashSet<Principal>();
		if (roles == null) {
			return principals;
		}
		if (delimiter == null || delimiter.trim().isEmpty()) {
			delimiter = ":";
		}
		for (String role : roles.split(java.util.regex.Pattern.quote(delimiter.trim()))) {
			if (!role.trim().isEmpty()) {
				principals.add(new FenlefenPrincipal(role.trim()));
			}
		}
		return principals;
	}

	/** @return whether the subject's roles allow the path; false without a policy */
	public static boolean isAllowed(Subject subject, String path) {
		RBACPolicy policy = RBACPolicy.getPolicy();
		return policy != null && policy.isAllowed(subject.getPrincipals(), path);
	}
}
