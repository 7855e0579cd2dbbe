/*
 * Percent-encodes a path before it is appended to a destination URL. It walks the input by code
 * point, so a surrogate pair is encoded as one character. Non-ASCII characters and those in the
 * unsafe set become their UTF-8 bytes, each written as upper-case %XX. Null input yields an empty
 * string.
 */
package com.fenlefen.coreapireg.runtime.broker;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Utility class for url-path encoding.
 * 
 */
public class URLPathEncoder {

	/**
	 * Non-western special chars will be UTF8 hex encoded, nulls onto empty
	 * string.
	 */
	public static String encode(String input) throws UnsupportedEncodingException {

		StringBuilder resultStr = new StringBuilder();
		if (null == input) {
			return "";
		}
		for (int i = 0; i < input.length(); i += Character.charCount(input.codePointAt(i))) {
			char ch = input.charAt(i);
			if (isUnsafe(ch)) {
				// For example, é becomes bytes C3 A9, written as %C3%A9.
				byte[] bytes = new String(Character.toChars(input.codePointAt(i))).getBytes("UTF-8");
				for (byte b : bytes) {
					resultStr.append('%');
					// The mask keeps four bits, so sign-extended negative bytes still give one hex
					// digit.
					int upper = (((int) b) >> 4) & 0xf;
					resultStr.append(Integer.toHexString(upper).toUpperCase(Locale.ENGLISH));
					int lower = ((int) b) & 0xf;
					resultStr.append(Integer.toHexString(lower).toUpperCase(Locale.ENGLISH));
				}
			} else {
				resultStr.append(ch);
			}
		}
		return resultStr.toString();
	}

	private static boolean isUnsafe(char ch) {
		if (ch >= 128 || ch < 0) {
			return true;
		}
		// The slash is not in this set, so path separators pass through unencoded.
		return " %$&+,{}:;=?@<>#%".indexOf(ch) >= 0;
	}

}
