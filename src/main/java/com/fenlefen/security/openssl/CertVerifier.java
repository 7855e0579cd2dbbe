package com.fenlefen.security.openssl;

import java.security.cert.X509Certificate;

/**
 * Decides whether the certificate chain that a peer presents on an SSL connection is accepted.
 */
public interface CertVerifier {
	boolean validate(X509Certificate[] chain);
}
