package com.fenlefen.security.pem;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * A PEM file read for the certificates it holds, in file order. The passphrase would open encrypted
 * keys; only certificates are taken from the file.
 */
public class PEM {
	private final List<Certificate> certificates;

	public PEM(InputStream in, char[] passphrase) throws IOException, CertificateException {
		certificates = new ArrayList<Certificate>(CertificateFactory.getInstance("X.509").generateCertificates(in));
	}

	public List<Certificate> getCertificates() {
		return certificates;
	}
}
