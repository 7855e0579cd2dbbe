package com.fenlefen.security.auth;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.base64.Decoder;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * HTTP Basic authentication: "Basic " and base64 of "user:password".
 */
public class HttpBasicAuthN extends HttpAuthN {

	/**
	 * Splits at the first ':', so the password may hold colons and the user name may not.
	 */
	public static UserCredentials parse(String authHeader) throws ParseException {
		int start;
		try {
			start = checkAuthNMethod(authHeader, "Basic");
		} catch (FenlefenException e) {
			throw new ParseException(e.getMessage(), 0);
		}
		String userPassword = new String(Decoder.decode(authHeader.substring(start + "Basic".length()).trim()), StandardCharsets.UTF_8);
		int colon = userPassword.indexOf(':');
		if (colon == -1) {
			throw new ParseException("Authorization header malformed: Must contain literal ':'", 0);
		}
		return new HttpBasicAuthN().newUserCredentials(userPassword.substring(0, colon), userPassword.substring(colon + 1));
	}
}
