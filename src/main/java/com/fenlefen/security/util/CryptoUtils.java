package com.fenlefen.security.util;

import com.fenlefen.common.crypto.PasswordCipher;

import java.io.UnsupportedEncodingException;

/**
 * Helpers for encrypted configuration values and digests.
 */
public class CryptoUtils {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Decrypts the value with the configuration's cipher and reads it as UTF-8 text; a missing value
	 * gives null.
	 */
	public static String decryptAsString(PasswordCipher cipher, byte[] encrypted) throws UnsupportedEncodingException {
		if (encrypted == null)
			return null;
		byte[] plain;
		try {
			plain = cipher.decrypt(encrypted);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot decrypt value", e);
		}
		return plain == null ? null : new String(plain, "UTF-8");
	}

	public static String toHex(byte[] bytes) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			out[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
			out[2 * i + 1] = HEX[bytes[i] & 0xf];
		}
		return new String(out);
	}
}
