package com.fenlefen.api.router.cookieObfuscators;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.function.BiPredicate;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes bytes as ISO-8859-1 and lets a subclass locate entries. It then replaces each cookie
 * header value with '*' up to where the end predicate stops it.
 */
abstract class TmEntryCookieObfuscator implements UnaryOperator<byte[]> {
    /**
     * ISO-8859-1 maps each byte to one char, so any input decodes and buffer indexes equal byte
     * offsets.
     */
    private static final Charset CHARSET = StandardCharsets.ISO_8859_1;
    private static final char SUBST_CHAR = '*';
    private static final String ENDGROUPNAME = "hend";
    /**
     * Names are inserted as regex text, so .+? lets any X-TryIt-Cookie- suffix match.
     */
    private static final String[] headers = {
        "Cookie",
        "Set-Cookie",
        "X-TryIt-Cookie-.+?"
    };

    protected static class HeadersPatternBuilder {
        private static final char GROUP_START_TAG = '(';
        private static final String GROUP_NAME_START_TAG = "?<";
        private static final char GROUP_NAME_END_TAG = '>';
        private static final char GROUP_END_TAG = ')';
        private static final char OR_TAG = '|';

        private String headerStart = null;
        private String headerEnd = null;
        private String endPattern = "";
        private int flags = 0;

        public HeadersPatternBuilder withHeaderStart(String s) {
            this.headerStart = s;
            return this;
        }

        public HeadersPatternBuilder withHeaderEnd(String s) {
            this.headerEnd = s;
            return this;
        }

        public HeadersPatternBuilder withEndPattern(String s) {
            this.endPattern = s;
            return this;
        }

        public HeadersPatternBuilder withFlag(int flag) {
            this.flags |= flag;
            return this;
        }

        public Pattern build() {
            if (headerStart == null || headerEnd == null) {
                throw new IllegalArgumentException();
            }
            StringBuilder pattern = new StringBuilder();
            for (int i = 0; i < headers.length; i++) {
                pattern.append(headerStart)
                       .append(headers[i])
                       .append(headerEnd)
                       .append(OR_TAG);
            }
            pattern.append(GROUP_START_TAG)
                   .append(GROUP_NAME_START_TAG)
                   .append(ENDGROUPNAME)
                   .append(GROUP_NAME_END_TAG)
                   .append(endPattern)
                   .append(GROUP_END_TAG);
            return Pattern.compile(pattern.toString(), this.flags);
        }
    }

    private final Pattern headersPattern;
    private final BiPredicate<CharBuffer, Integer> endOfSubsReachedPredicate;

    TmEntryCookieObfuscator(Pattern headersPattern, BiPredicate<CharBuffer, Integer> endOfSubPredicate) {
        this.headersPattern = headersPattern;
        this.endOfSubsReachedPredicate = endOfSubPredicate;
    }

    @Override
    public byte[] apply(byte[] content) {
        // decode builds a new buffer, so masking edits it and not the caller's array.
        CharBuffer buf = CHARSET.decode(ByteBuffer.wrap(content));
        Matcher matcher = getStartPattern().matcher(buf);
        if (matcher.find()) {
            return CHARSET.encode(process(matcher, buf)).array();
        } else {
            return content;
        }
    }

    protected abstract Pattern getStartPattern();

    protected abstract CharBuffer process(Matcher matcher, CharBuffer content);

    protected Matcher processHeaders(Matcher matcher, CharBuffer content) {
        matcher.usePattern(headersPattern);
        // A match in the hend group ends the header block, as does a failed find; any other match
        // is a header name to mask.
        while (matcher.find() && matcher.start(ENDGROUPNAME) == -1) {
            if (matcher.end() - matcher.start() > 0) {
                obfuscate(matcher, content);
            }
        }
        return matcher;
    }

    // masks the header value and continues searching right after it
    protected Matcher obfuscate(Matcher matcher, CharBuffer content) {
        // Masks from just past the name and separator; e.g. Cookie: ab\r masks ab as ** and stops
        // at \r.
        for (int i = matcher.end(); i < matcher.regionEnd(); i++) {
            if (endOfSubsReachedPredicate.test(content, i)) {
                // Setting the region resets the matcher, so later finds here and in the subclass
                // start at the value's end.
                return matcher.region(i, matcher.regionEnd());
            } else {
                content.put(i, SUBST_CHAR);
            }
        }
        // Reached when no stop came before the region end; the next search then resumes right
        // after the header name.
        return matcher.region(matcher.end(), matcher.regionEnd());
    }
}
