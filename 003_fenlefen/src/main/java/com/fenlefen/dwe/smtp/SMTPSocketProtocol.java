/*
 * Configures a native SMTP module. When the entity's destinationConnSecurity is SSL or STARTTLS,
 * it builds a client SSL context. That context holds every certificate in the certificate store,
 * identities from the entity's clientCerts references, its caCerts references as CA certificates,
 * and its cipher list. The entity is then passed on to the parent configure. unload disposes that
 * context before the parent unload runs.
 */
package com.fenlefen.dwe.smtp;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.dwe.NativeModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.security.cert.PersonalInfo;
import com.fenlefen.security.openssl.ClientSSLContext;
import com.fenlefen.security.openssl.SSLContext;
import com.fenlefen.store.cert.CertStore;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

public class SMTPSocketProtocol extends NativeModule
{
	static
	{
		// The native library is loaded once, when the class is first initialised, before any
		// instance is configured.
		System.loadLibrary("SMTP");
	}
	
	private SSLContext sslContext = null;
	
	@Override
	public void configure(SolutionPack sp,Entity e) throws EntityStoreException
	{
		try
		{
			PasswordCipher cipher = sp.getCipher();
			cipher.decrypt(e.getEncryptedValue("authPassword"));
			
			String strConnectionSecurity = e.getStringValue("destinationConnSecurity");
			if ((0 == strConnectionSecurity.compareToIgnoreCase("SSL")) ||
				(0 == strConnectionSecurity.compareToIgnoreCase("STARTTLS")))
			{
				CertStore certs = CertStore.getInstance();
				
				// Each configure that selects SSL or STARTTLS builds a new context and stores it
				// in the field.
				sslContext = new ClientSSLContext(null);
				for(X509Certificate cert : certs.getCerts())
					sslContext.addCertificate(cert);
				
				for(ESPK clientCert : e.getReferences("clientCerts"))
				{
					if (clientCert != EntityStore.ES_NULL_PK)
					{
						PersonalInfo info = CertStore.getInstance().getPersonalInfo(clientCert);
						info.useForId(sslContext, null);
					}
				}
				
				for(ESPK caCert : e.getReferences("caCerts"))
				{
					if (caCert.equals(EntityStore.ES_NULL_PK)) continue;
					sslContext.addCaCertificate(certs.getCertificate(caCert));
				}
				String cipherList = e.getStringValue("ciphers");
				// A null ciphers value falls back to the DEFAULT cipher list.
				sslContext.setCipherList((cipherList == null) ? "DEFAULT" : cipherList);
			}
		}
		catch(GeneralSecurityException gse)
		{
			// Security failures are rethrown unchecked, so super.configure is not reached.
			throw new RuntimeException("Failed to configure SSL context", gse);
		}
		
		super.configure(sp, e);
	}
	
	@Override
	public void unload()
	{
		if (sslContext != null)
		{
			sslContext.dispose();
			// Clearing the field makes a second unload skip dispose.
			sslContext = null;
		}
		super.unload();
	}
}
