package com.fenlefen.security.auth.repository;

import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.authn.FenlefenAuthNException;
import com.fenlefen.security.auth.UsernameAuthN;

/**
 * Checks a user's credentials against a repository while a message runs through a policy.
 */
public interface AuthenticationProcessor {
	/**
	 * @param hasToAuthN whether the password must be checked, not only the user looked up
	 * @throws FenlefenAuthNException when the user is not authenticated
	 */
	void checkCredentials(UsernameAuthN.UserCredentials userCred, Message m, boolean hasToAuthN) throws FenlefenAuthNException;
}
