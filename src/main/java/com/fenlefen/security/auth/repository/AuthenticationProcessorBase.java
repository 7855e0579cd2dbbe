package com.fenlefen.security.auth.repository;

import com.fenlefen.circuit.Message;
import com.fenlefen.security.auth.UsernameAuthN;
import com.fenlefen.trace.Trace;

/**
 * Base of the authentication processors: what happens when a user reaches the invalid login
 * threshold.
 */
public abstract class AuthenticationProcessorBase implements AuthenticationProcessor {

	public void onInvalidLoginThresholdReached(UsernameAuthN.UserCredentials user, String message, Message m) {
		Trace.error(message);
	}
}
