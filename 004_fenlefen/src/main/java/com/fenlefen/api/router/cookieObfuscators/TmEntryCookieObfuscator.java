/*
 * Latin-1 maps each byte to one char and back, so masking keeps every offset and the length.
 */
package com.fenlefen.api.router.cookieObfuscators;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.function.UnaryOperator;

interface TmEntryCookieObfuscator extends UnaryOperator<byte[]> {
	public static final Charset CHARSET = StandardCharsets.ISO_8859_1;
	public static final char SUBST_CHAR = '*';
}
