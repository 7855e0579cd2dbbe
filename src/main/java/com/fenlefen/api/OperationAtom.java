package com.fenlefen.api;

/**
 * The access control operation atom under the name the runtime's path matcher uses.
 */
public class OperationAtom extends com.fenlefen.circuit.rbac.policy.OperationAtom {
	public OperationAtom(String name) {
		super(name);
	}
}
