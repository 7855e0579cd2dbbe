/*
 * Builds a client SSL context for outgoing SMTP connections when the entity's
 * destinationConnSecurity asks for SSL or STARTTLS, then hands the entity to the base module. The
 * context trusts every certificate in the certificate store plus the listed CA certificates, uses
 * the listed client certificates as identity, and is disposed on unload.
 */
package com.fenlefen.dwe.smtp;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dwe.NativeModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.security.cert.PersonalInfo;
import com.fenlefen.security.ssl.ClientSSLContext;
import com.fenlefen.security.ssl.SSLContext;
import com.fenlefen.store.cert.CertStore;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

public class SMTPSocketProtocol extends NativeModule
{
	static {
		System.loadLibrary("SMTP");
	}

    private SSLContext sslContext = null;

	public void configure(ConfigContext pack, Entity obj) throws EntityStoreException {
		try {
			PasswordCipher cipher = pack.getCipher();
			cipher.decrypt(obj.getEncryptedValue("authPassword"));

			String strConnectionSecurity = obj.getStringValue("destinationConnSecurity");
			// The match ignores case, so "ssl" or "StartTls" also qualify; any other value leaves
			// sslContext null.
			if ((0 == strConnectionSecurity.compareToIgnoreCase("SSL")) ||
				(0 == strConnectionSecurity.compareToIgnoreCase("STARTTLS")))
			{
				CertStore certs = CertStore.getInstance();

				sslContext = new ClientSSLContext(null);

				for (X509Certificate cert : certs.getCerts()) {
					sslContext.addCertificate(cert);
				}

				for (ESPK clientCert : obj.getReferences("clientCerts")) {
					// References holding the null key are skipped, so empty reference slots add no
					// identity.
					if (!clientCert.equals(EntityStore.ES_NULL_PK)) {
						PersonalInfo info = CertStore.getInstance().getPersonalInfo(clientCert);
						info.useForId(sslContext, null);
					}
				}

                for (final ESPK caCert : obj.getReferences("caCerts")) {
                    if (!caCert.equals(EntityStore.ES_NULL_PK)) {
                        sslContext.addCaCertificate(certs.getCertificate(caCert));
                    }
                }

				String cipherList = obj.getStringValue("ciphers");
                // With no ciphers value, the default list below is used.
                if (cipherList == null) {
                    cipherList = "FIPS:!SSLv3:!aNULL";
                }
				sslContext.setCipherList(cipherList);
			}
		}
		catch(GeneralSecurityException gseExc) {
			// Because this runs before super.configure, a security failure stops configuration
			// before the base class is configured.
			throw new IllegalStateException("SMTP security configuration failed", gseExc);
		}

		super.configure(pack, obj);
	}

	public void unload()
	{
		// Nulling the field makes a second unload skip dispose.
		if (null != sslContext) {
			sslContext.dispose();
			sslContext = null;
		}

		super.unload();
	}
}
