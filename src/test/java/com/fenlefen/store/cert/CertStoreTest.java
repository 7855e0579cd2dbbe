/*
 * Builds RSA certificates on the fly and checks CertStore against them: decoding of Base64, DER
 * and PKCS#7 input, lookup of a stored entry by principal, and the trust managers the store
 * creates. Each test starts from load, which hands the temporary directory to
 * GatewayStoresTest.loadShipped, takes the store instance and makes a fresh self-signed CA valid
 * for ten days. cert then issues leaves under that CA's key or under another key.
 */
package com.fenlefen.store.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenlefen.security.cert.PersonalInfo;
import com.fenlefen.security.cert.PrincipalFactory;
import com.fenlefen.store.GatewayStoresTest;

import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules of the certificate store: decoding, lookups by name and the trust it gives.
 */
public class CertStoreTest {
	/**
	 * JUnit gives each test its own empty directory here.
	 */
	@TempDir
	Path dir;

	private CertStore store;
	/**
	 * Its private key signs every certificate meant to chain to ca; a certificate that only names
	 * CN=Test CA as issuer but is signed with other keys must not chain.
	 */
	private KeyPair caKeys;
	private X509Certificate ca;

	@BeforeEach
	public void load() throws Exception {
		// Called with this test's directory before the store instance is fetched.
		GatewayStoresTest.loadShipped(dir);
		store = CertStore.getInstance();
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		caKeys = g.generateKeyPair();
		// Self-signed, since subject, issuer and both key pairs are the same; valid from now until
		// ten days ahead.
		ca = cert("CN=Test CA", caKeys, "CN=Test CA", caKeys, 0, 10);
	}

	/**
	 * Issues an X.509 v3 certificate for the subject's public key, signed SHA256withRSA with the
	 * issuer's private key. Validity runs from now plus fromDays to now plus toDays, so negative
	 * numbers put it in the past: -10 and -1 give one that ended a day ago.
	 */
	private static X509Certificate cert(String subject, KeyPair subjectKeys, String issuer, KeyPair issuerKeys, int fromDays, int toDays)
			throws Exception {
		// day is a long, so fromDays * day is computed in long; the serial number is the current
		// time in milliseconds.
		long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Principal(issuer),
				BigInteger.valueOf(now), new Date(now + fromDays * day), new Date(now + toDays * day), new X500Principal(subject),
				subjectKeys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
	}

	@Test
	public void decodesSingleCertificatesAndCertPathsAndRefusesTheRest() throws Exception {
		// The same certificate is fed as a Base64 string, as raw DER bytes and as the bytes of the
		// Base64 text, and decodeCert must give an equal certificate for each.
		String b64 = Base64.getEncoder().encodeToString(ca.getEncoded());
		assertEquals(ca, CertStore.decodeCert(b64));
		assertEquals(ca, CertStore.decodeCert(ca.getEncoded()));
		assertEquals(ca, CertStore.decodeCert(b64.getBytes()));

		// A one-element cert path in PKCS#7 form, MIME-encoded so the Base64 has line breaks, must
		// come back as a list holding only ca.
		byte[] pkcs7 = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(ca)).getEncoded("PKCS7");
		assertEquals(Arrays.asList(ca), store.getCertificates(Base64.getMimeEncoder().encodeToString(pkcs7)));

		// A Base64 string whose bytes are not a certificate, null and an empty list each throw
		// CertificateException rather than giving an empty result.
		assertThrows(CertificateException.class, () -> store.getCertificates("bm90IGEgY2VydGlmaWNhdGU="));
		assertThrows(CertificateException.class, () -> store.getCertificates(null));
		assertThrows(CertificateException.class, () -> store.getCertificates(Collections.emptyList()));
	}

	@Test
	public void lookupByNamePrefersTheValidCertificateAndRefusesOtherNameTypes() throws Exception {
		// Both entries use the CA key pair and the same subject and differ only in validity.
		KeyPair keys = caKeys;
		store.addEntry(cert("CN=Twice", keys, "CN=Test CA", caKeys, -10, -1), null, "expired");
		PersonalInfo valid = store.addEntry(cert("CN=Twice", keys, "CN=Test CA", caKeys, -1, 10), null, "valid");

		assertSame(valid, store.getPersonalInfo(PrincipalFactory.createPrincipal("CN=Twice")));
		// The same name given as a plain X500Principal, not one from PrincipalFactory, gives null,
		// as does a name no entry has.
		assertNull(store.getPersonalInfo(new X500Principal("CN=Twice")));
		assertNull(store.getPersonalInfo(PrincipalFactory.createPrincipal("CN=Nobody")));
	}

	@Test
	public void trustsOnlyChainsIssuedByStoredCertificates() throws Exception {
		// otherKeys gives the leaf its public key and also signs stranger, which claims CN=Test CA
		// as issuer without that CA's key.
		KeyPair otherKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X509Certificate leaf = cert("CN=Leaf", otherKeys, "CN=Test CA", caKeys, -1, 10);
		X509Certificate stranger = cert("CN=Leaf", otherKeys, "CN=Test CA", otherKeys, -1, 10);

		// Before ca is stored, the leaf has no stored issuer and is refused.
		X509TrustManager before = (X509TrustManager) store.createTrustManager();
		assertThrows(CertificateException.class, () -> before.checkServerTrusted(new X509Certificate[] {leaf}, "RSA"));

		store.addEntry(ca, null, "ca");
		X509TrustManager tm = (X509TrustManager) store.createTrustManager();
		// Once ca is stored, a trust manager taken afterwards accepts the leaf but still refuses
		// stranger, whose names match but whose signature was not made with ca's key.
		tm.checkServerTrusted(new X509Certificate[] {leaf}, "RSA");
		assertThrows(CertificateException.class, () -> tm.checkServerTrusted(new X509Certificate[] {stranger}, "RSA"));
	}

	@Test
	public void refusesAnExpiredCertificateIssuedByAStoredOne() throws Exception {
		// Signed by the stored CA, but its validity ended a day ago, so the chain fails on dates
		// rather than on issuer.
		X509Certificate expired = cert("CN=Leaf", KeyPairGenerator.getInstance("RSA").generateKeyPair(), "CN=Test CA", caKeys, -10, -1);
		store.addEntry(ca, null, "ca");
		X509TrustManager tm = (X509TrustManager) store.createTrustManager();
		assertThrows(CertificateException.class, () -> tm.checkServerTrusted(new X509Certificate[] {expired}, "RSA"));
	}
}
