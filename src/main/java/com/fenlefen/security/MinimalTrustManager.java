/*
 * Accepts a client or server chain by walking it from the first certificate, stopping with success
 * at one that equals a trusted certificate or is signed by a trusted one named as its issuer. The
 * walk moves on only while the next certificate is the named issuer and verifies the current one.
 */
package com.fenlefen.security;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a chain when one of its certificates is a known certificate or is signed by one.
 */
public class MinimalTrustManager implements X509TrustManager {
	private final List<X509Certificate> trusted;

	public MinimalTrustManager(List<X509Certificate> trusted) {
		// Copies the list, so later changes to the caller's list don't change what is trusted.
		this.trusted = new ArrayList<X509Certificate>(trusted);
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		check(chain);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		check(chain);
	}

	private void check(X509Certificate[] chain) throws CertificateException {
		if (chain != null) {
			for (int i = 0; i < chain.length; i++) {
				X509Certificate cert = chain[i];
				// Runs before the trust tests, so an out-of-date certificate fails the whole chain
				// even when it is itself trusted.
				cert.checkValidity();
				for (X509Certificate known : trusted) {
					if (known.equals(cert))
						return;
					if (known.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
						try {
							cert.verify(known.getPublicKey());
							return;
						} catch (Exception e) {
							// not signed by this one
						}
					}
				}
				if (i + 1 >= chain.length
						|| !chain[i + 1].getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
					break;
				try {
					cert.verify(chain[i + 1].getPublicKey());
				} catch (Exception e) {
					// next certificate did not sign this one
					break;
				}
			}
		}
		// Reached for a null or empty chain, and whenever the walk breaks before meeting a trusted
		// certificate.
		throw new CertificateException("Certificate chain is not trusted");
	}

	public X509Certificate[] getAcceptedIssuers() {
		return trusted.toArray(new X509Certificate[trusted.size()]);
	}
}
