package com.fenlefen.security.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A secret (a password) held as characters that are wiped when it is disposed or closed. A null
 * secret stays null.
 */
public class SecureString implements AutoCloseable {
	private char[] chars;

	public SecureString(String value) {
		chars = value == null ? null : value.toCharArray();
	}

	public SecureString(char[] value) {
		chars = value == null ? null : value.clone();
	}

	/** Takes the secret from its UTF-8 bytes. */
	public SecureString(byte[] value) {
		if (value != null) {
			CharBuffer decoded = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(value));
			chars = Arrays.copyOf(decoded.array(), decoded.limit());
			Arrays.fill(decoded.array(), '\0');
		}
	}

	public char[] getChars() {
		return chars;
	}

	public String getBytesAsString() {
		return chars == null ? null : new String(chars);
	}

	public void dispose() {
		if (chars != null) {
			Arrays.fill(chars, '\0');
			chars = null;
		}
	}

	public void close() {
		dispose();
	}
}
