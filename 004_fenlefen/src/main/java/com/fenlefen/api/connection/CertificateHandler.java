/*
 * Holds one X.509 certificate with its private key and issuer chain, built either from a
 * PersonalInfo or by decrypting PKCS#12 bytes or a PKCS#12 file. The byte and file constructors
 * both go through initFromInputStream, which takes the first certificate in the bag as the subject
 * and orders the rest by following issuer names. The resulting fields feed three uses:
 * fingerprinting of the subject and its issuer, conversion back into a PersonalInfo through
 * CertStore, and re-export as a PKCS#12 stream or file.
 */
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

public class CertificateHandler {
	
	private X509Certificate certificate;
	private PrivateKeyDetails privateKeyDetails = new PrivateKeyDetails();
	/**
	 * Filled by whichever constructor ran. The PKCS#12 path holds issuer certificates in issuer
	 * order and never includes the subject itself, while the PersonalInfo path copies info.chain
	 * exactly as given.
	 */
	private List<X509Certificate> chain;
	
	/**
	 * Copies the chain array element by element into a new list, so info.chain must not be null.
	 * The private key is stored in the handler's own PrivateKeyDetails.
	 */
	public CertificateHandler(PersonalInfo info) throws IllegalArgumentException {
		if(info == null) throw new IllegalArgumentException("Cannot instantiate certificate handler from null.");
		
		certificate = info.certificate;
		chain = new ArrayList<X509Certificate>();
		for(X509Certificate cert : info.chain) chain.add(cert);
		privateKeyDetails.setPrivateKey(info.privateKey);
	}
	
	public CertificateHandler(byte[] encodedP12, String passphrase) throws IllegalArgumentException, IOException {
		if(encodedP12 == null) throw new IllegalArgumentException("Cannot instantiate certificate handler from null.");
		
		initFromInputStream(new ByteArrayInputStream(encodedP12), passphrase);
	}
	
	/**
	 * The try-with-resources closes the file stream even when parsing or decryption throws.
	 */
	public CertificateHandler(String filename, String passphrase) throws IllegalArgumentException, IOException {
		if(filename == null) throw new IllegalArgumentException("Cannot instantiate certificate handler from null.");
		
		try (InputStream is = new FileInputStream(new File(filename))){
			initFromInputStream(is, passphrase);
		}
	}
	
	/**
	 * Shared empty password, used when the caller passes a null passphrase.
	 */
	private static char[] noChars = new char[0];
	private void initFromInputStream(InputStream is, String passphrase)
			throws IllegalArgumentException, IOException {		
		PKCS12 pkcs12 = new PKCS12(is);
		pkcs12.decrypt(passphrase != null ? passphrase.toCharArray() : noChars);
		List<Certificate> certs = pkcs12.getCertChain();
		// An empty bag is rejected, since the subject is taken from index 0.
		if(certs.size() == 0)
			throw (new IllegalArgumentException("No certificates found in the given input stream."));
		
		certificate = certs.get(0);
		// Removing the subject before the walk means it can only be matched as an issuer if the
		// bag holds another entry with its subject name.
		certs.remove(0);
		
		chain = new ArrayList<X509Certificate>();
		X509Certificate currCert = certificate;
		// Follows issuer links rather than bag order. With a leaf issued by an intermediate, which
		// is issued by a self-signed root, the chain becomes intermediate then root, and the walk
		// stops when the root's issuer lookup returns the root itself. It also stops at the first
		// certificate whose issuer is not in the bag.
		while(currCert != null) {
			X509Certificate issuerCert = getIssuerCert(currCert.getIssuerDN(), certs);
			if(issuerCert == null || issuerCert.equals(currCert))
				break;
			chain.add(issuerCert);
			currCert = issuerCert;
		}
		
		privateKeyDetails.setPrivateKey(pkcs12.getKey());
		is.close();
	}
	
	/**
	 * Linear search that returns the first certificate whose subject name equals the given issuer
	 * name, or null when none matches.
	 */
	private Certificate getIssuerCert(Principal issuer, List<Certificate> certs) {
		for(Certificate cert : certs) {
			if(cert.getSubjectDN().equals(issuer)) return cert;
		}
		return null;
	}
	
	/**
	 * Get the PersonalInfo object associated with the certificate and private key
	 * @return
	 * @throws X509ExtensionInitException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws CodingException
	 */
	public PersonalInfo getCertInfo() throws X509ExtensionInitException, NoSuchAlgorithmException, CertificateException, CodingException {
		// Builds a fresh PersonalInfo from the current certificate, key and chain on every call.
		X509Certificate[] certs = CertStore.getX509Array(chain);
		PersonalInfo info = CertStore.createPersonalInfo(certificate, privateKeyDetails.getPrivateKey(), certs);
		return info;
    }
	
	/**
	 * Get the SHA 1 fingerprint of the certificate
	 * @return
	 */
	public String getSha1FingerPrint() {
		return getSha1FingerPrint(certificate);
	}
	
	private String getSha1FingerPrint(X509Certificate certificate) {
		byte[] encoded = null;
		try {
			encoded = certificate.getEncoded();
		} catch (CertificateEncodingException e) {}

		return DigestUtil.getSHA1MessageDigest(encoded);
	}
	
	/**
	 * Get the SHA 1 fingerprint of the certificate issuer
	 * @return
	 */
	public String getIssuerSha1FingerPrint() {
		// Returns null when no chain entry's subject matches the issuer name, for example for a
		// self-signed certificate whose chain is empty.
		Principal issuer = certificate.getIssuerDN();
		// Let's first find the issuer cert in the chain
		for(X509Certificate certificate : chain) {
			if(certificate.getSubjectDN().equals(issuer))
				return getSha1FingerPrint(certificate);
		}
		return null;
	}
	
	/**
	 * Get the MD5 fingerprint of the certificate
	 * @return
	 */
	public String getMD5FingerPrint() {
		return getMD5FingerPrint(certificate);
	}

	private String getMD5FingerPrint(X509Certificate certificate) {
		byte[] encoded = null;
		try {
			encoded = certificate.getEncoded();
		} catch (CertificateEncodingException e) {}

		return DigestUtil.getMD5MessageDigest(encoded);
	}
	
	/**
	 * Export the key and cert chain to a p12 file
	 * @param os
	 * @param passphrase
	 * @throws IOException
	 */
	public void exportP12(OutputStream os, String passphrase) throws IOException {
		// Writes the subject certificate, private key and chain into a new PKCS#12 protected by
		// the passphrase, passing the subject DN name as the first constructor argument. The given
		// stream is flushed and closed afterwards, so callers cannot write to it again.
		X509Certificate[] certs = CertStore.getX509Array(chain);
		Trace.debug("Exporting the cert '" + certificate.getSubjectDN().getName() + "' and private key as p12");
	    PKCS12 pkcs12 = new PKCS12(certificate.getSubjectDN().getName(), privateKeyDetails.getPrivateKey(), certificate, certs, passphrase);
	    pkcs12.write(os);
	    if(os != null) {
	    	os.flush();
	    	os.close();
	    }
	}
	
	/**
	 * Export the key and cert chain to the given file
	 * @param filename Name of the file to write to
	 * @param passphrase
	 * @throws IOException
	 */
	public void exportP12(String filename, String passphrase) throws IOException {
		// FileOutputStream creates or truncates the file before anything is written, so a failed
		// export can leave it empty or partial.
		try (FileOutputStream fos = new FileOutputStream(filename)) {
    		exportP12(fos, passphrase);
    	}
	}

	public static enum Type {
		Domain,
		NodeManager,
		Instance
	}
}
