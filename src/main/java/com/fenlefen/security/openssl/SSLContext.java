package com.fenlefen.security.openssl;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings of one SSL context that the host's connection code uses: its options, cipher list,
 * identities (certificate, key and chain, by server name; null names the default identity), the
 * certificates it knows and the CA certificates it trusts.
 */
public class SSLContext {
	public static class Identity {
		public final X509Certificate certificate;
		public final PrivateKey privateKey;
		public final X509Certificate[] chain;

		Identity(X509Certificate certificate, PrivateKey privateKey, X509Certificate[] chain) {
			this.certificate = certificate;
			this.privateKey = privateKey;
			this.chain = chain;
		}
	}

	private final List<String> options = new ArrayList<String>();
	private String cipherList;
	private final Map<String, Identity> identities = new LinkedHashMap<String, Identity>();
	private final List<X509Certificate> certificates = new ArrayList<X509Certificate>();
	private final List<X509Certificate> caCertificates = new ArrayList<X509Certificate>();

	public SSLContext(String[] options) {
		if (options != null)
			this.options.addAll(Arrays.asList(options));
	}

	public void setCipherList(String cipherList) {
		this.cipherList = cipherList;
	}

	public void setId(X509Certificate certificate, PrivateKey privateKey, String serverName, X509Certificate[] chain) {
		identities.put(serverName, new Identity(certificate, privateKey, chain));
	}

	public void addCertificate(X509Certificate certificate) {
		certificates.add(certificate);
	}

	public void addCaCertificate(X509Certificate certificate) {
		caCertificates.add(certificate);
	}

	/** The identity set for the server name (null: the default identity), or null. */
	public Identity getId(String serverName) {
		return identities.get(serverName);
	}

	/** The CA certificates added so far, trusted by this context. */
	public List<X509Certificate> getCaCertificates() {
		return caCertificates;
	}

	/**
	 * Releases what the context holds: identities and certificates. The context is not used
	 * afterwards.
	 */
	public void dispose() {
		identities.clear();
		certificates.clear();
		caCertificates.clear();
	}
}
