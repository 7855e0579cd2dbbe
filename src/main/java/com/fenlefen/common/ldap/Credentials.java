package com.fenlefen.common.ldap;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.security.cert.PersonalInfo;
import com.fenlefen.store.cert.CertStore;

/**
 * A certificate chain and its private key, as a party presents them for SSL.
 */
public class Credentials
{
    public final X509Certificate[] chain;
    public final PrivateKey key;

    public Credentials(X509Certificate[] chain, PrivateKey key)
    {
        this.chain = chain;
        this.key = key;
    }

    /**
     * @param certificate the certificate entity in the certificate store
     * @return its chain (the certificate alone when no chain is kept) and private key
     * @throws EntityStoreException when the store holds no such certificate
     */
    public static Credentials getFenlefenCredentials(ESPK certificate) throws EntityStoreException
    {
        PersonalInfo info = CertStore.getInstance().getPersonalInfo(certificate);
        if (info == null)
            throw new EntityStoreException("No certificate in the certificate store for " + certificate);
        X509Certificate[] chain = info.chain != null ? info.chain : new X509Certificate[] { info.certificate };
        return new Credentials(chain, info.privateKey);
    }
}
