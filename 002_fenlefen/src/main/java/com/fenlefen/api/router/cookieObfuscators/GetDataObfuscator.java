/*
 * Masks cookie header values in JSON entries tagged received or sent, where the HTTP text sits in
 * a "data" string with CR LF written as the escaped text \r\n. After the base class finds the
 * first tag, process finds the next "data":" opener and masks headers up to the escaped blank
 * line. It then jumps to the next tag and repeats.
 */
package com.fenlefen.api.router.cookieObfuscators;

import java.nio.CharBuffer;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class GetDataObfuscator extends TmEntryCookieObfuscator {
    /**
     * Masking stops at the four characters backslash, r, backslash, n, or when a read runs past
     * the buffer's limit; for a value abc\r\n only a, b and c become '*'.
     */
    private static BiPredicate<CharBuffer, Integer> predicate = new BiPredicate<CharBuffer, Integer>() {
        public boolean test(CharBuffer content, Integer pos) {
            try {
                int i = pos;
                if (content.get(i) == '\\' && content.get(++i) == 'r' && content.get(++i) == '\\' && content.get(++i) == 'n')
                    return true;
            } catch (IndexOutOfBoundsException e) {
                return true;
            }
            return false;
        }
    };
    private static final Pattern REGRECSENT = Pattern.compile("\"tag\":\"(?:received|sent)\"");
    private static final Pattern REGDATA = Pattern.compile("\"data\":\"");
    /**
     * Header names must follow a literal \r\n, and two escaped CR LF pairs in a row end the scan.
     */
    private static final Pattern HEADERPATTERNS = new HeadersPatternBuilder()
        .withHeaderStart("\\\\r\\\\n")
        .withHeaderEnd(":\\s*")
        .withEndPattern("(?:\\\\r\\\\n){2}")
        .withFlag(Pattern.CASE_INSENSITIVE)
        .build();

    GetDataObfuscator() {
        super(HEADERPATTERNS, predicate);
    }

    @Override
    protected Pattern getStartPattern() {
        return REGRECSENT;
    }

    @Override
    protected CharBuffer process(Matcher matcher, CharBuffer content) {
        do {
            if (matcher.usePattern(REGDATA).find())
                processHeaders(matcher, content);
        } while (matcher.usePattern(REGRECSENT).find());
        return content;
    }
}
