/*
 * Fails the rule when the new password verifies against any of the first "count" salted hashes in
 * the request's password history.
 */
package com.fenlefen.security.password.assertions;

import com.fenlefen.common.crypto.Digest;
import com.fenlefen.common.crypto.DigestUtils;
import com.fenlefen.security.password.Assertion;
import com.fenlefen.security.password.PasswordRule;
import com.fenlefen.security.password.PasswordValidateRequest;

/**
 * The new password is none of the last "count" passwords.
 */
public class PasswordNotInHistory implements PasswordRule {

	@Override
	public boolean check(PasswordValidateRequest request, Assertion assertion) {
		int count = Integer.parseInt(assertion.getAttr("count"));
		int n = 0;
		for (String hashed : request.hashedPasswordHistory) {
			// n counts the entries already checked, so with count 3 the fourth entry sees n = 3
			// and stops the loop, and a count of 0 checks nothing and passes.
			if (n++ >= count) {
				break;
			}
			if (DigestUtils.verifyPassword(request.newPassword, new Digest(hashed.toCharArray(), Digest.Type.SALTED))) {
				return false;
			}
		}
		return true;
	}
}
