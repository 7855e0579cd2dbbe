package com.fenlefen.circuit.rbac.policy;

import java.util.Comparator;

import org.glassfish.jersey.uri.UriTemplate;

/**
 * Orders operation atoms most specific path first: more literal characters, then more template
 * variables, then more explicit regular expressions, as JAX-RS orders resource paths.
 */
public class PathApplicabilityComparator implements Comparator<OperationAtom> {
	public static final PathApplicabilityComparator INSTANCE = new PathApplicabilityComparator();

	@Override
	public int compare(OperationAtom a1, OperationAtom a2) {
		return UriTemplate.COMPARATOR.compare(a1.getPathTemplate(), a2.getPathTemplate());
	}
}
