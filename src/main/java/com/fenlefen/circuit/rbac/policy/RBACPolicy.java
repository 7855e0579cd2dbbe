package com.fenlefen.circuit.rbac.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.common.Config;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The role based access control policy of VDISTDIR/conf/acl.json: the permissions of each role,
 * and the HTTP path templates each permission allows.
 *
 * <pre>{"roles": {"Operator": ["mgmt", "logs"]}, "permissions": {"logs": ["/api/file/{path:.*}"]}}</pre>
 */
public class RBACPolicy {
	private static RBACPolicy policy;
	private static File policyFile;
	private static long policyFileModified;

	private final Map<String, Set<String>> roles;
	private final Map<String, List<OperationAtom>> permissions = new HashMap<String, List<OperationAtom>>();

	@JsonIgnoreProperties(ignoreUnknown = true)
	static class Acl {
		public Map<String, Set<String>> roles = new HashMap<String, Set<String>>();
		public Map<String, List<String>> permissions = new HashMap<String, List<String>>();
	}

	RBACPolicy(Acl acl) {
		roles = acl.roles;
		for (Map.Entry<String, List<String>> p : acl.permissions.entrySet()) {
			List<OperationAtom> atoms = new ArrayList<OperationAtom>();
			for (String path : p.getValue()) {
				OperationAtom atom = new OperationAtom(p.getKey());
				atom.setHttpPath(path);
				atoms.add(atom);
			}
			permissions.put(p.getKey(), atoms);
		}
	}

	/**
	 * @return the policy of acl.json, read again when the file changed; null when it cannot be
	 *         read
	 */
	public static synchronized RBACPolicy getPolicy() {
		File file = new File(new File(Config.getVDir("VDISTDIR"), "conf"), "acl.json");
		if (policy == null || !file.equals(policyFile) || file.lastModified() != policyFileModified) {
			try {
				policy = new RBACPolicy(new ObjectMapper().readValue(file, Acl.class));
				policyFile = file;
				policyFileModified = file.lastModified();
			} catch (IOException e) {
				Trace.error("Cannot read the RBAC policy " + file, e);
				policy = null;
			}
		}
		return policy;
	}

	/** @return the permissions of the role, or null for an unknown role */
	public Set<String> getACLPermissions(Principal principal) {
		Set<String> perms = roles.get(principal.getName());
		return perms == null ? null : new HashSet<String>(perms);
	}

	/** @return whether a permission of one of the roles allows the path */
	public boolean isAllowed(Set<? extends Principal> principals, String path) {
		for (Principal principal : principals) {
			Set<String> perms = roles.get(principal.getName());
			if (perms == null) {
				continue;
			}
			for (String perm : perms) {
				List<OperationAtom> atoms = permissions.get(perm);
				if (atoms == null) {
					continue;
				}
				for (OperationAtom atom : atoms) {
					if (atom.matchHttpPath(path, new HashMap<String, String>())) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
