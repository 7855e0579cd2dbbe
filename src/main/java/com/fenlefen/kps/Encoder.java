package com.fenlefen.kps;

import java.security.GeneralSecurityException;

/**
 * Encodes data to its stored form and decodes it back.
 */
public interface Encoder {

	public String encode(String data) throws GeneralSecurityException;

	public String decode(String data) throws GeneralSecurityException;
}
