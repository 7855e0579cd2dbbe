package com.fenlefen.security.openssl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A PKCS#12 file: read and decrypted with its passphrase, or built from a key, its certificate and
 * the certificate's signers and written out.
 */
public class PKCS12 {
	private byte[] data;
	private KeyStore store;
	private char[] password;
	private PrivateKey key;
	private final List<Certificate> certs = new ArrayList<Certificate>();

	public PKCS12(InputStream in) throws IOException {
		data = in.readAllBytes();
	}

	public PKCS12(String name, PrivateKey key, X509Certificate cert, X509Certificate[] chain, String passphrase) throws IOException {
		password = passphrase == null ? new char[0] : passphrase.toCharArray();
		// the certificate, then its signers; a chain may start with the certificate itself
		List<X509Certificate> full = new ArrayList<X509Certificate>();
		full.add(cert);
		if (chain != null)
			for (X509Certificate c : chain)
				if (!c.equals(cert))
					full.add(c);
		try {
			store = KeyStore.getInstance("PKCS12");
			store.load(null, null);
			store.setKeyEntry(name, key, password, full.toArray(new X509Certificate[full.size()]));
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot build PKCS#12 for " + name, e);
		}
	}

	/**
	 * Opens the file with the passphrase. The certificates of the key entry come first, starting with
	 * the key's own certificate, then any other certificates of the file.
	 */
	public void decrypt(char[] passphrase) throws IOException {
		try {
			store = KeyStore.getInstance("PKCS12");
			store.load(new ByteArrayInputStream(data), passphrase);
			List<java.security.cert.Certificate> others = new ArrayList<java.security.cert.Certificate>();
			for (String alias : Collections.list(store.aliases())) {
				if (key == null && store.isKeyEntry(alias)) {
					Key k = store.getKey(alias, passphrase);
					if (k instanceof PrivateKey) {
						key = (PrivateKey) k;
						java.security.cert.Certificate[] chain = store.getCertificateChain(alias);
						if (chain != null)
							for (java.security.cert.Certificate c : chain)
								certs.add(new Certificate((X509Certificate) c));
						continue;
					}
				}
				java.security.cert.Certificate c = store.getCertificate(alias);
				if (c != null)
					others.add(c);
			}
			for (java.security.cert.Certificate c : others)
				if (c instanceof X509Certificate)
					certs.add(new Certificate((X509Certificate) c));
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot decrypt PKCS#12: " + e.getMessage(), e);
		}
	}

	public List<Certificate> getCertChain() {
		return certs;
	}

	public PrivateKey getKey() {
		return key;
	}

	public void write(OutputStream out) throws IOException {
		try {
			store.store(out, password);
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot write PKCS#12", e);
		}
	}
}
