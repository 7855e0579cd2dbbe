package com.fenlefen.store.keypairs;

import java.io.IOException;
import java.io.Reader;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * Reads the DER contents of a PEM encoded key.
 */
public class PEMReader extends PemReader {
	public PEMReader(Reader reader) {
		super(reader);
	}

	/**
	 * Gets the decoded contents of the next PEM block, or null when there is none.
	 */
	public byte[] readContents() throws IOException {
		PemObject object = readPemObject();
		return object == null ? null : object.getContent();
	}
}
