/*
 * Passes the rule only when there is a new password and all of it matches the assertion's "regex"
 * attribute.
 */
package com.fenlefen.security.password.assertions;

import com.fenlefen.security.password.Assertion;
import com.fenlefen.security.password.PasswordRule;
import com.fenlefen.security.password.PasswordValidateRequest;

import java.nio.CharBuffer;
import java.util.regex.Pattern;

/**
 * The new password matches the "regex" attribute (e.g. ".{8,}" for at least 8 characters).
 */
public class RegularExpression implements PasswordRule {

	@Override
	public boolean check(PasswordValidateRequest request, Assertion assertion) {
		// matches() needs the whole password to fit the pattern, not just a part. The pattern is
		// compiled again on every check.
		return request.newPassword != null
				&& Pattern.compile(assertion.getAttr("regex")).matcher(CharBuffer.wrap(request.newPassword)).matches();
	}
}
