/*
 * Wraps a parsed X.509 certificate and forwards every X509Certificate call to it unchanged, so
 * holders get the wrapped certificate's fields, encoding, signature checks and extensions. It
 * keeps no state beyond that reference; PKCS12 wraps each certificate it decrypts in one.
 */
package com.fenlefen.security.openssl;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

/**
 * An X.509 certificate taken from a PKCS#12 file; it answers as the parsed certificate it holds.
 */
public class Certificate extends X509Certificate {
	private static final long serialVersionUID = 1L;

	/**
	 * Set once in the constructor and read by every method, so a null here makes each call throw
	 * NullPointerException.
	 */
	private final X509Certificate cert;

	public Certificate(X509Certificate cert) {
		this.cert = cert;
	}

	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity();
	}

	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity(date);
	}

	public int getVersion() {
		return cert.getVersion();
	}

	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	/**
	 * Forwarded as is, so the Principal returned is the wrapped certificate's own object.
	 */
	@SuppressWarnings("deprecation")
	public Principal getIssuerDN() {
		return cert.getIssuerDN();
	}

	@SuppressWarnings("deprecation")
	public Principal getSubjectDN() {
		return cert.getSubjectDN();
	}

	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return cert.getTBSCertificate();
	}

	public byte[] getSignature() {
		return cert.getSignature();
	}

	public String getSigAlgName() {
		return cert.getSigAlgName();
	}

	public String getSigAlgOID() {
		return cert.getSigAlgOID();
	}

	public byte[] getSigAlgParams() {
		return cert.getSigAlgParams();
	}

	public boolean[] getIssuerUniqueID() {
		return cert.getIssuerUniqueID();
	}

	public boolean[] getSubjectUniqueID() {
		return cert.getSubjectUniqueID();
	}

	public boolean[] getKeyUsage() {
		return cert.getKeyUsage();
	}

	/**
	 * As X509Certificate defines: -1 for a non-CA certificate, otherwise its path length limit.
	 */
	public int getBasicConstraints() {
		return cert.getBasicConstraints();
	}

	/**
	 * The inherited equals and hashCode of java.security.cert.Certificate compare these bytes, so
	 * a wrapper equals the certificate it holds.
	 */
	public byte[] getEncoded() throws CertificateEncodingException {
		return cert.getEncoded();
	}

	/**
	 * Throws from the wrapped certificate when the key did not sign it; MinimalTrustManager treats
	 * any exception here as not signed.
	 */
	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		cert.verify(key);
	}

	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		cert.verify(key, sigProvider);
	}

	public String toString() {
		return cert.toString();
	}

	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	public boolean hasUnsupportedCriticalExtension() {
		return cert.hasUnsupportedCriticalExtension();
	}

	public Set<String> getCriticalExtensionOIDs() {
		return cert.getCriticalExtensionOIDs();
	}

	public Set<String> getNonCriticalExtensionOIDs() {
		return cert.getNonCriticalExtensionOIDs();
	}

	/**
	 * The DER-encoded extension value for the dotted OID, or null when the certificate lacks it.
	 */
	public byte[] getExtensionValue(String oid) {
		return cert.getExtensionValue(oid);
	}
}
