package com.fenlefen.api.connection;

import com.fenlefen.common.crypto.PrivateKeyDetails;
import com.fenlefen.common.util.DigestUtil;
import com.fenlefen.security.cert.PersonalInfo;
import com.fenlefen.security.openssl.Certificate;
import com.fenlefen.security.openssl.PKCS12;
import com.fenlefen.store.cert.CertStore;
import com.fenlefen.trace.Trace;

import iaik.asn1.CodingException;
import iaik.x509.X509ExtensionInitException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to handle certificates: holds a certificate, its signer chain and private key, converts them to PersonalInfo
 * and imports/exports them as PKCS#12.
 * 
 */
public class CertificateHandler {
	/**
	 * The x509 cert provided by pkcs#12 import.
	 */
	private X509Certificate certificate;
	
	
	/**
	 * private key
	 * 
	 */
	private PrivateKeyDetails privateKeyDetails = new PrivateKeyDetails();
	
	/**
	 * Certificates for the signer pulled from the p12.
	 */
	private List<X509Certificate> chain;
	public enum Type {
		Domain,
		NodeManager,
		Instance
	}
	
	/**
	 * Creates a cert handler for the given PersonalInfo.
	 * 
	 * @param certInfo
	 */
	public CertificateHandler (PersonalInfo certInfo) throws IllegalArgumentException {
		if (certInfo == null) {
			throw new IllegalArgumentException("Cannot instantiate certificate handler from null.");
		}
		
		// The chain is copied into a new list, while the certificate and key are kept by
		// reference; a null certInfo.chain throws NullPointerException here.
		this.certificate = certInfo.certificate;
		this.chain = new ArrayList<X509Certificate>();
		for (X509Certificate cert : certInfo.chain) {
			this.chain.add(cert);
		}
		
		this.privateKeyDetails.setPrivateKey(certInfo.privateKey);
	}
	
	/**
	 * Creates a cert handler by importing the given p12.
	 * @param p12 
	 * @param passphrase
	 * @throws IOException If any io related issues.
	 */
	public CertificateHandler (byte[] p12, String passphrase) throws IllegalArgumentException, IOException {
		if (p12 == null) {
			throw new IllegalArgumentException("Cannot instantiate certificate handler from null.");
		}
		
		this.initFromInputStream(new ByteArrayInputStream(p12), passphrase);
	}
	
	/**
	 * Creates a cert handler by importing the given p12.
	 * @param p12Filename 
	 * @param passphrase
	 * @throws IOException If any io related issues.
	 */
	public CertificateHandler (String p12Filename, String passphrase) throws IllegalArgumentException, IOException {
		if (p12Filename == null) {
			throw new IllegalArgumentException("Cannot instantiate certificate handler from null.");
		}
		
		// try-with-resources closes the file even when the import throws.
		try (InputStream fis = new FileInputStream (new File(p12Filename))) {
			initFromInputStream(fis, passphrase);
		}
	}
	
	/**
	 * Gets the base cert / private key from the given p12 stream.
	 * 
	 * @param is
	 * @param passphrase
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	private static char[] noChars = new char[0];
	private void initFromInputStream(InputStream is, String passphrase) throws IllegalArgumentException, IOException {
		PKCS12 pkcs12 = new PKCS12(is);
		// A null passphrase is tried as an empty password.
		pkcs12.decrypt(passphrase != null ? passphrase.toCharArray() : noChars);

		List<Certificate> certs = pkcs12.getCertChain();
		if (certs.size() == 0) {
			throw new IllegalArgumentException("No certificates found in the given input stream.");
		}

		// The first certificate in the p12 is taken as the handler's own; it is removed so it
		// cannot be picked as its own issuer.
		this.certificate = certs.get(0);
		certs.remove(0);

		this.chain = new ArrayList<X509Certificate> ();
		
		// traverse the list of signers... 
		X509Certificate currCert = this.certificate;
		X509Certificate issuerCert = null;
		
		// Follows issuer links through the remaining p12 certs; it stops when no issuer is found
		// or a certificate issues itself.
		while (currCert != null) {
			issuerCert = getIssuerCert(currCert.getIssuerDN(), certs);
			if (issuerCert == null || issuerCert.equals(currCert)) {
				break;
			}
			
			// only the signers found in the p12 are included, not the full chain of trust
			this.chain.add(issuerCert);
			currCert = issuerCert;
		}
		
		this.privateKeyDetails.setPrivateKey (pkcs12.getKey());
		// The stream is closed only on success; the file constructor closes it again through
		// try-with-resources.
		is.close();
	}
	
	/**
	 * Iterates over the given collection of certs looking for the one that has a subject that matches the given issuer value.
	 * @param issuer
	 * @param certs
	 */
	private Certificate getIssuerCert (Principal issuer, List<Certificate> certs) {
		for (Certificate cert : certs) {
			// The match is by subject DN only, and the first match wins.
			if (cert.getSubjectDN().equals(issuer)) {
				return cert;
			}
		}
		return null;
	}
	
	/**
	 * Gets the personal info from this handler.
	 * 
	 * @return
	 * @throws X509ExtensionInitException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws CodingException
	 */
	public PersonalInfo getCertInfo() throws X509ExtensionInitException, NoSuchAlgorithmException, CertificateException, CodingException {
		X509Certificate[] chainArray = CertStore.getX509Array(this.chain);
		
		return CertStore.createPersonalInfo(this.certificate, this.privateKeyDetails.getPrivateKey(), chainArray);
	}
	
	/**
	 * Returns the fingerprint for the cert as a string.
	 * 
	 * @return
	 */
	public String getSha1FingerPrint() {
		return this.getSha1FingerPrint(this.certificate);
	}
	
	/**
	 * Gets the digest hex string for the given cert.
	 * 
	 * @param certificate
	 * @return
	 */
	private String getSha1FingerPrint (X509Certificate certificate) {
		byte[] certificateEncoded = null;
		
		try {
			certificateEncoded = certificate.getEncoded();
		}
		catch (CertificateEncodingException ex) {
			// An encoding failure is not thrown; null is handed to the digest helper instead.
			certificateEncoded = null;
		}
		
		return DigestUtil.getSHA1MessageDigest(certificateEncoded);
	}
	
	/**
	 * Gets the fingerprint as a string of the issuer cert if we have it.
	 * 
	 * @return
	 */
	public String getIssuerSha1FingerPrint() {
		// Only the collected chain is searched, so this returns null when the issuer was not among
		// the signers.
		Principal issuer = this.certificate.getIssuerDN();
		for (X509Certificate certificate : this.chain) {
			if (certificate.getSubjectDN().equals(issuer)) {
				return getSha1FingerPrint(certificate);
			}
		}
		
		// issuer not found in the chain
		return null;
	}
	
	/**
	 * Returns the fingerprint for the cert as a string.
	 * 
	 * @return
	 */
	public String getMD5FingerPrint() {
		return this.getMD5FingerPrint(this.certificate);
	}
	
	/**
	 * Gets the digest hex string for the given cert.
	 * 
	 * @param certificate
	 * @return
	 */
	private String getMD5FingerPrint (X509Certificate certificate) {
		byte[] certificateEncoded = null;
		
		try {
			certificateEncoded = certificate.getEncoded();
		}
		catch (CertificateEncodingException ex) {
			certificateEncoded = null;
		}
		
		return DigestUtil.getMD5MessageDigest(certificateEncoded);
	}
	
	/**
	 * Closes the given stream after writing, so callers cannot append to it.
	 */
	public void exportP12(OutputStream outputStream, String passPhrase) throws IOException {
		X509Certificate[] chainArray = CertStore.getX509Array(chain);
		
		Trace.debug("Exporting the cert '" + this.certificate.getSubjectDN().getName() + "' and private key as p12");
		
		// The certificate's subject DN name is passed as the first PKCS12 argument.
		PKCS12 newP12 = new PKCS12 (this.certificate.getSubjectDN().getName(), this.privateKeyDetails.getPrivateKey(), this.certificate, chainArray, passPhrase);
		newP12.write (outputStream);
		
		if (outputStream != null) {
			outputStream.flush();
			outputStream.close();
		}
	}
	
	public void exportP12(String filename, String passPhrase) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(filename)) {
			exportP12(fos, passPhrase);
		}
	}
}
