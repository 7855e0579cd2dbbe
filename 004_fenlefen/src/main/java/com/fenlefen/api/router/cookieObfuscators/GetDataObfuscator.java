/*
 * Masks cookie header values inside JSON-captured HTTP text. After each "tag" of received or sent,
 * the next "data" string is searched for Cookie or Set-Cookie lines whose line breaks appear as
 * escaped backslash-r backslash-n. One Matcher is switched between patterns, and its region is
 * moved past each masked value, so every search resumes where masking stopped.
 */
package com.fenlefen.api.router.cookieObfuscators;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class GetDataObfuscator implements TmEntryCookieObfuscator {
	private static final char[] endOfLineChars = new char[] {'\\', 'r', '\\', 'n'};
	private static final Pattern regRecSent = Pattern.compile("\"tag\":\"(?:received|sent)\"");
	private static final Pattern regData = Pattern.compile("\"data\":\"");
	private static final Pattern regCookies = Pattern.compile("(?:\\\\r\\\\n(Set-)?Cookie:\\s*)|((?:\\\\r\\\\n){2})", Pattern.CASE_INSENSITIVE);
	private static final Pattern regSetCookie = Pattern.compile("(?:\\\\r\\\\n(Set-)Cookie:\\s*)|((?:\\\\r\\\\n){2})", Pattern.CASE_INSENSITIVE);
	
	@Override
	public byte[] apply(byte[] data) {
		CharBuffer content = CHARSET.decode(ByteBuffer.wrap(data));
		Matcher matcher = regRecSent.matcher(content);
		char[] possibleEndOfLineChars = new char[endOfLineChars.length];
		
		while (matcher.usePattern(regRecSent).find()) {
			if (matcher.usePattern(regData).find()) {
				matcher.usePattern(regCookies);
				// Group 2 is an escaped blank line, the end of the headers, and it stops the scan;
				// e.g. \r\nCookie: a=1\r\n turns a=1 into ***.
				while (matcher.find() && matcher.start(2) == -1) {
					int i;
					
					for (i = matcher.end(); i < matcher.regionEnd(); ++i) {
						possibleEndOfLineChars[0] = content.get(i);
						
						if (possibleEndOfLineChars[0] == endOfLineChars[0]) {
							for (int j = 1; j < possibleEndOfLineChars.length; ++j) {
								possibleEndOfLineChars[j] = content.get(i + j);
							}
							
							if (Arrays.equals(possibleEndOfLineChars, endOfLineChars)) {
								break;
							}
						}
						
						content.put(i, SUBST_CHAR);
					}
					
					// After a plain Cookie header, only Set-Cookie lines are matched from here on.
					if (matcher.start(1) == -1) {
						matcher.usePattern(regSetCookie);
					}
					
					matcher.region(i, matcher.regionEnd());
				}
			}
		}
		
		return CHARSET.encode(content).array();
	}
}
