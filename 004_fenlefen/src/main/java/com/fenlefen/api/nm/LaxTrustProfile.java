/*
 * Supplies the TLS settings for a Node Manager connection. Server certificates are checked against
 * either a JKS trust store file or the platform default trust store, and host names are checked
 * with Apache's DefaultHostnameVerifier. No client key material is offered. The no-argument
 * constructor leaves the file name null, which selects the default store.
 */
package com.fenlefen.api.nm;

import com.fenlefen.jce.SSLTrustProfile;
import com.fenlefen.trace.Trace;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

public class LaxTrustProfile implements SSLTrustProfile{

    private String trustStoreFilename;
    private String trustStorePassword;

    LaxTrustProfile() {}

    LaxTrustProfile(String trustStoreFilename, String trustStorePassword) {
        this.trustStoreFilename = trustStoreFilename;
        this.trustStorePassword = trustStorePassword;
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return new DefaultHostnameVerifier();
    }

    @Override
    public TrustManager[] getTrustManagers() throws GeneralSecurityException {
        TrustManager[] trustManagers;
        // A file name that is null, empty or only whitespace, such as "  ", falls through to the
        // default store.
        if (trustStoreFilename != null && !trustStoreFilename.trim().equals("")) {
            // A trust store was configured - use it
            KeyStore trustStore = KeyStore.getInstance("JKS");
            try (FileInputStream fis = new FileInputStream(trustStoreFilename)){
                // A missing file or a wrong password surfaces from load as an IOException and is
                // rethrown as a GeneralSecurityException naming the file.
                trustStore.load(fis, trustStorePassword.toCharArray());
            } catch (IOException ioe) {
                // Throw security exception
                throw new GeneralSecurityException("Couldn't load the trust store from " + trustStoreFilename);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
            tmf.init(trustStore);
            trustManagers = tmf.getTrustManagers();
        } else {
            // A trust store was not configured - use the platform default trust store
            Trace.debug("LaxTrustProfile - verifying TLS server certificate against the default trust store");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory load the JVM's default trust store.
            tmf.init((KeyStore) null);
            trustManagers = tmf.getTrustManagers();
        }
        return trustManagers;
    }

    @Override
    public KeyManager[] getKeyManagers() throws GeneralSecurityException {
        // No client certificate is presented
        return null;
    }
}
