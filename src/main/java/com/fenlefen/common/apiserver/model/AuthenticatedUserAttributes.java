package com.fenlefen.common.apiserver.model;

import java.io.Serializable;

/**
 * What the authentication of a client registry user established: the user's DN.
 */
public class AuthenticatedUserAttributes implements Serializable {
	private static final long serialVersionUID = 1L;

	private String userDn;

	public String getUserDn() {
		return userDn;
	}

	public void setUserDn(String userDn) {
		this.userDn = userDn;
	}
}
