package com.fenlefen.api.router.cookieObfuscators;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.function.UnaryOperator;

interface TmEntryCookieObfuscator extends UnaryOperator<byte[]> {
	public static final Charset CHARSET = StandardCharsets.US_ASCII;
	public static final char SUBST_CHAR = '*';
}
