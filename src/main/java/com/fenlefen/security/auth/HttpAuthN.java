package com.fenlefen.security.auth;

import com.fenlefen.common.FenlefenException;

/**
 * Authentication by user name and password carried in an HTTP Authorization header.
 */
public abstract class HttpAuthN extends UsernameAuthN {

	/**
	 * @return where the scheme name starts in the header value (after leading blanks)
	 * @throws FenlefenException when the header does not use the scheme (compared ignoring case)
	 */
	public static int checkAuthNMethod(String header, String method) throws FenlefenException {
		int start = 0;
		while (start < header.length() && Character.isWhitespace(header.charAt(start))) {
			start++;
		}
		int end = start + method.length();
		if (!header.regionMatches(true, start, method, 0, method.length())
				|| (end < header.length() && !Character.isWhitespace(header.charAt(end)))) {
			throw new FenlefenException("Authorization header does not use the " + method + " scheme");
		}
		return start;
	}
}
