/*
 * Exports the gateway's "Gateway SSL" certificate and key to PKCS#12 bytes with a passphrase, then
 * imports them back. The certificate, the encoded private key and the SHA-1 fingerprint must all
 * come through unchanged.
 */
package com.fenlefen.security.openssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenlefen.api.connection.CertificateHandler;
import com.fenlefen.security.cert.PersonalInfo;
import com.fenlefen.store.GatewayStoresTest;
import com.fenlefen.store.cert.CertStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A certificate with its key taken to a PKCS#12 file and back, as the node manager's certificate
 * handling does.
 */
public class PKCS12Test {
	@TempDir
	Path dir;

	@Test
	public void certificateAndKeySurviveExportAndImportWithThePassphraseOnly() throws Exception {
		// Loading the shipped stores fills the CertStore singleton that is read on the next line.
		GatewayStoresTest.loadShipped(dir);
		PersonalInfo info = CertStore.getInstance().getPersonalInfoByAlias("Gateway SSL");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writes the certificate and key as PKCS#12 to an in-memory stream, so the same bytes are
		// imported twice below.
		new CertificateHandler(info).exportP12(out, "p12 pass");

		CertificateHandler imported = new CertificateHandler(out.toByteArray(), "p12 pass");
		PersonalInfo back = imported.getCertInfo();
		assertEquals(info.certificate, back.certificate);
		assertArrayEquals(info.privateKey.getEncoded(), back.privateKey.getEncoded());
		// The fingerprint is compared by computing it on a new handler for the original entry.
		assertEquals(new CertificateHandler(info).getSha1FingerPrint(), imported.getSha1FingerPrint());

		// Importing the same bytes with a different passphrase throws IOException.
		assertThrows(IOException.class, () -> new CertificateHandler(out.toByteArray(), "wrong"));
	}
}
