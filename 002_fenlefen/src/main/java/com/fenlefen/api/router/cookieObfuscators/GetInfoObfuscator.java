/*
 * Masks cookie values in JSON entries of type http, whose headers are arrays of one-key objects
 * under "sheaders" and "rheaders". For each type match, doProcess masks whichever array comes
 * first, then looks for the other one and masks it too. The loop then moves on to the next type
 * match.
 */
package com.fenlefen.api.router.cookieObfuscators;

import java.nio.CharBuffer;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class GetInfoObfuscator extends TmEntryCookieObfuscator {
	/**
	 * Masking ends at a closing quote directly followed by '}', which closes the header object, or
	 * when a read passes the buffer end.
	 */
	private static BiPredicate<CharBuffer, Integer> predicate = new BiPredicate<CharBuffer, Integer>() {
		@Override
		public boolean test(CharBuffer content, Integer pos) {
			try {
				int i = pos;
				if (content.get(i) == '"' && content.get(++i) == '}')
					return true;
			} catch (IndexOutOfBoundsException e) {
				return true;
			}
			return false;
		}
	};
	private static final Pattern REGTYPE = Pattern.compile("\"type\":\\s*\"http\"");
	private static final Pattern REGHEADERS = Pattern.compile("\"(?:(s)|(r))headers\":\\s*\\[");
	private static final Pattern REGRHEADER = Pattern.compile("\"rheaders\":\\s*\\[");
	private static final Pattern REGSHEADER = Pattern.compile("\"sheaders\":\\s*\\[");
	/**
	 * Each header reads like {"Cookie":", and the array's closing ], with an optional comma, ends
	 * the scan.
	 */
	private static final Pattern HEADERPATTERNS = new HeadersPatternBuilder()
			.withHeaderStart("\\{\\s*\"")
			.withHeaderEnd("\":\\s*\"")
			.withEndPattern("\\],?")
			.withFlag(Pattern.CASE_INSENSITIVE)
			.build();

	GetInfoObfuscator() {
		super(HEADERPATTERNS, predicate);
	}

	@Override
	protected CharBuffer process(Matcher matcher, CharBuffer content) {
		do {
			doProcess(matcher, content);
		} while (matcher.usePattern(REGTYPE).find());
		return content;
	}

	private Matcher doProcess(Matcher matcher, CharBuffer content) {
		if (matcher.usePattern(REGHEADERS).find()) {
			Pattern nextHeaderRegexp = null;
			// Group 1 is set when the sent array matched first, so the received array is searched
			// for next, and the other way round.
			if (matcher.start(1) != -1) {
				nextHeaderRegexp = REGRHEADER;
			} else {
				nextHeaderRegexp = REGSHEADER;
			}
			if (processHeaders(matcher, content).usePattern(nextHeaderRegexp).find()) {
				processHeaders(matcher, content);
			}
		}
		return matcher;
	}

	@Override
	protected Pattern getStartPattern() {
		return REGTYPE;
	}
}
