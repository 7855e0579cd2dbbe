/*
 * Sets up the native SSL context of an interface from configuration. After the base configuration
 * runs, it loads every certificate from the certificate store and installs the required server
 * certificate as the default identity. It then binds per-host identities from SSLIdentity
 * children, adds the CA certificates and reports the server certificate to native code.
 */
package com.fenlefen.dwe;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.security.cert.PersonalInfo;
import com.fenlefen.security.openssl.SSLContext;
import com.fenlefen.store.cert.CertStore;

import java.security.cert.X509Certificate;
import java.util.Collection;

public class NegotiableSSLInterface extends Interface{
	
	public native SSLContext getSSLContext();
	
	public native void running(X509Certificate cert);

	public void configure(SolutionPack pack, Entity entity) throws EntityStoreException{
			try{
				super.configure(pack,entity);

				SSLContext sso = getSSLContext();

				PersonalInfo pi;
				// add all certificates from the certificate store
				CertStore certs = CertStore.getInstance();

				for (X509Certificate cert : certs.getCerts()) {
					sso.addCertificate(cert);
				}

				ESPK serverCertPK = entity.getReferenceValue("serverCert");
				// Configuration fails here when no server certificate is referenced.
				if(serverCertPK == EntityStore.ES_NULL_PK) throw new EntityStoreException("The serverCert for SSLInterface is not configured");

				pi = certs.getPersonalInfo(serverCertPK);

				// A null server name makes this the default identity; the loop below adds
				// identities for specific host names.
				pi.useForId(sso, null);

				EntityStore store = pack.getStore();
				EntityType idType = store.getTypeForName( "SSLIdentity" );
				Collection<ESPK> idPKS = store.listChildren( entity.getPK(), idType );
				for( ESPK idpk : idPKS){
	        Entity serverIdentity = store.getEntity( idpk );
	        ESPK certid = serverIdentity.getReferenceValue( "certificate" );
	        pi = certs.getPersonalInfo( certid );
	        // Each identity pairs a referenced certificate with the server name it answers for.
	        String serverName = serverIdentity.getStringValue( "servername" );
	        pi.useForId(sso, serverName);
				}

	      for(ESPK cacCert : entity.getReferences("caCert")) {
					// Null and ES_NULL_PK references are skipped.
					if(cacCert != null && cacCert != EntityStore.ES_NULL_PK)
	          sso.addCaCertificate(certs.getCertificate(cacCert));
	      }
				
				// The notification reports the configured serverCert, whatever SSLIdentity
				// children were applied.
				running(certs.getPersonalInfo(serverCertPK).certificate);
							
		} catch (IllegalArgumentException e){
			// Only IllegalArgumentException is wrapped; EntityStoreException from the steps above
			// propagates unchanged.
			throw new EntityStoreException("Failed to configure the SSLInterface", e);
		}
	}	
}
