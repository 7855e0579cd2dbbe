package com.fenlefen.security;

import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

/**
 * The certificate factory that the certificate code parses with, and certificate helpers.
 */
public class CertFactories {
	public static final CertificateFactory defaultFactory;

	static {
		try {
			defaultFactory = CertificateFactory.getInstance("X.509");
		} catch (CertificateException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Gets the key identifier of the certificate's subject key identifier extension, base64 encoded,
	 * or null when the certificate has none.
	 */
	public static String getSubjectKeyIdentifier(X509Certificate cert) {
		byte[] ext = cert.getExtensionValue("2.5.29.14");
		if (ext == null)
			return null;
		// the extension value is an OCTET STRING holding the DER of the OCTET STRING key identifier
		byte[] inner = octets(ext, 0);
		return inner == null ? null : Base64.getEncoder().encodeToString(octets(inner, 0));
	}

	private static byte[] octets(byte[] der, int offset) {
		if (der.length < offset + 2 || der[offset] != 0x04)
			return null;
		int len = der[offset + 1] & 0xff;
		int start = offset + 2;
		if (len > 0x7f) {
			int n = len & 0x7f;
			len = 0;
			for (int i = 0; i < n; i++)
				len = (len << 8) | (der[start + i] & 0xff);
			start += n;
		}
		return Arrays.copyOfRange(der, start, start + len);
	}
}
