package com.axway.defence.codecs;

import java.io.IOException;

/**
 * Stand-in for the maker's base64 codec (served by no registry), on the runtime's base64 coder.
 */
public class Base64 {
	public static byte[] decode(String text) throws IOException {
		try {
			return java.util.Base64.getMimeDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			throw new IOException("Bad base64 text", e);
		}
	}

	public static String encodeBytes(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}
}
