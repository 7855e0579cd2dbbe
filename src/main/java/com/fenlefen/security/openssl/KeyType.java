package com.fenlefen.security.openssl;

/**
 * The encodings a private key is read from.
 */
public enum KeyType {
	PKCS8
}
