package com.fenlefen.security.password.assertions;

import com.fenlefen.security.password.Assertion;
import com.fenlefen.security.password.PasswordRule;
import com.fenlefen.security.password.PasswordValidateRequest;

/**
 * A password expires "timeToLive" seconds after it was set. A new password always passes: the
 * policy hands the lifetime to the credentials, and the login sets the expiry time from it.
 */
public class PasswordLifeTime implements PasswordRule {

	@Override
	public boolean check(PasswordValidateRequest request, Assertion assertion) {
		return true;
	}
}
