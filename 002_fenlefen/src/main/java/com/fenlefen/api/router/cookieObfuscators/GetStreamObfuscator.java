/*
 * Masks cookie headers in a raw HTTP stream that begins with a request line such as GET /a
 * HTTP/1.1 or a status line starting HTTP/. Header names must start a line, and the scan ends at
 * the first \n\r, as found in a blank CR LF CR LF line. Only headers after the first start match
 * are handled.
 */
package com.fenlefen.api.router.cookieObfuscators;

import java.nio.CharBuffer;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class GetStreamObfuscator extends TmEntryCookieObfuscator {
    private static final Pattern STARTPATTERN = Pattern.compile("[a-z,A-Z]{3,7}\\s{1}.*HTTP\\/.*|HTTP\\/.*", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN = new HeadersPatternBuilder()
        .withHeaderStart("^")
        .withHeaderEnd(":\\s?")
        .withEndPattern("\n\r")
        .withFlag(Pattern.MULTILINE)
        .withFlag(Pattern.CASE_INSENSITIVE)
        .build();
    /**
     * Stops at CR, LF or the buffer end, so exactly the rest of the header line is masked.
     */
    private static BiPredicate<CharBuffer, Integer> predicate = new BiPredicate<CharBuffer, Integer>() {
        public boolean test(CharBuffer content, Integer pos) {
            try {
                return content.get(pos) == '\r' || content.get(pos) == '\n';
            } catch (IndexOutOfBoundsException e) {
                return true;
            }
        }
    };

    GetStreamObfuscator() {
        super(PATTERN, predicate);
    }

    @Override
    protected Pattern getStartPattern() {
        return STARTPATTERN;
    }

    @Override
    protected CharBuffer process(Matcher matcher, CharBuffer content) {
        processHeaders(matcher, content);
        return content;
    }
}
