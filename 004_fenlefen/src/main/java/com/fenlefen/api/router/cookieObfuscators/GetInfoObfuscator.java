/*
 * Masks cookie values in JSON records whose "details" object has type "http". The sheaders and
 * rheaders arrays are scanned in whichever order they appear, looking for header objects keyed
 * Cookie or Set-Cookie, and each value string is overwritten with '*' up to its closing quote. All
 * three methods share one Matcher, swapping its pattern and narrowing its region so each step
 * continues after the last.
 */
package com.fenlefen.api.router.cookieObfuscators;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class GetInfoObfuscator implements TmEntryCookieObfuscator {
	private static final Pattern regDetails = Pattern.compile("\"details\":\\s*\\R?\\{");
	private static final Pattern regType = Pattern.compile("\"type\":\\s*\"http\"");
	private static final Pattern regHeaders = Pattern.compile("\"(?:(s)|(r))headers\":\\s*\\[");
	private static final Pattern regRHeader = Pattern.compile("\"rheaders\":\\s*\\[");
	private static final Pattern regSHeader = Pattern.compile("\"sheaders\":\\s*\\[");
	private static final Pattern regCookies = Pattern.compile("(?:\\{\\s*\"(Set-)?Cookie\":\\s*\")|(\\],)", Pattern.CASE_INSENSITIVE);
	private static final Pattern regSetOnly = Pattern.compile("(?:\\{\\s*\"Set-Cookie\":\\s*\")|(\\],)", Pattern.CASE_INSENSITIVE);
	
	@Override
	public byte[] apply(byte[] data) {
		CharBuffer content = CHARSET.decode(ByteBuffer.wrap(data));
		Matcher matcher = regDetails.matcher(content);

		while (matcher.usePattern(regDetails).find()) {
			if (matcher.usePattern(regType).find()) {
				processHeaders(matcher, content);
			}
		}
		
		return CHARSET.encode(content).array();
	}
	
	private Matcher processHeaders(Matcher matcher, CharBuffer content) {
		if (matcher.usePattern(regHeaders).find()) {
			Pattern nextHeaderRegexp = null;
			// Group 1 is the s of sheaders, so the other array becomes the next target.
			if (matcher.start(1) != -1) {
				nextHeaderRegexp = regRHeader;
			} else {
				nextHeaderRegexp = regSHeader;
			}
			
			if (processCookies(matcher, content).usePattern(nextHeaderRegexp).find()) {
				processCookies(matcher, content);
			}
		}
		
		return matcher;
	}
	
	private Matcher processCookies(Matcher matcher, CharBuffer content) {
		int nextStart;
		
		matcher.usePattern(regCookies);
		// The last group is the "]," that closes the array, and it ends the loop; groupCount() is
		// 2 for regCookies and 1 for regSetOnly, so the check fits both.
		while (matcher.find() && matcher.start(matcher.groupCount()) == -1) {
			nextStart = obfuscateCookieContent(matcher, content);
			
			if (matcher.groupCount() == 2 && matcher.start(1) == -1) {
				matcher.usePattern(regSetOnly);
			}
			
			matcher.region(nextStart, matcher.regionEnd());
		}
		
		return matcher;
	}
	
	/**
	 * Returns the index of the closing unescaped quote and also masks escaped pairs: in "a\"b"
	 * only the final quote is left. With no closing quote it masks to the region end and returns
	 * matcher.end().
	 */
	private int obfuscateCookieContent(Matcher matcher, CharBuffer content) {
		boolean lastCharEscape = false;
		char tmp;
		
		for (int i = matcher.end(); i < matcher.regionEnd(); ++i) {
			tmp = content.get(i);
			if (lastCharEscape) {
				lastCharEscape = false;
			} else {
				if (tmp == '"') {
					return i;
				} else if (tmp == '\\') {
					lastCharEscape = true;
				}
			}
			
			content.put(i, SUBST_CHAR);
		}
		
		return matcher.end();
	}
}
