/*
 * Supplies the TLS settings that ConnectionContext.setupSSL passes to the HTTP client. It provides
 * a hostname verifier that checks the host against the names in the server certificate. Its trust
 * managers come either from the platform default trust store or from a JKS file whose path and
 * password are set through the two-argument constructor. No key managers are returned, so the
 * client presents no client certificate.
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

/**
 * A SSLTrustProfile implementation that checks the hostname against the names
 * in the server certificate. When no trust store file is specified, the server
 * certificate is verified against the platform default trust store. It is used by default in
 * the client REST API classes.
 */
public class LaxTrustProfile implements SSLTrustProfile {

    private String trustStoreFilename;
    private String trustStorePassword;

    LaxTrustProfile() { }
    
    LaxTrustProfile(String trustStoreFilename, String trustStorePassword) {
        this.trustStoreFilename = trustStoreFilename;
        this.trustStorePassword = trustStorePassword;
    }
    
    public HostnameVerifier getHostnameVerifier() {
        return new DefaultHostnameVerifier();
    }

    public TrustManager[] getTrustManagers() throws GeneralSecurityException {

        TrustManager[] trustManagers;

        // A null, empty or whitespace-only filename, which is what the no-argument constructor
        // leaves, selects the default trust store. Initialising the factory with a null KeyStore
        // is what makes it use the platform defaults.
        if (trustStoreFilename == null || trustStoreFilename.trim().equals("")) {
            
            Trace.debug("LaxTrustProfile - verifying TLS server certificate against the default trust store");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            trustManagers = tmf.getTrustManagers();
        } else {
            KeyStore trustStore = KeyStore.getInstance("JKS");
            try {
                // A missing file, a bad file or a wrong password surfaces as an IOException. It is
                // rethrown as a GeneralSecurityException naming the file, so callers handle only
                // one exception type.
                trustStore.load(new FileInputStream(trustStoreFilename), trustStorePassword.toCharArray());
            } catch(IOException ioe) {
                throw new GeneralSecurityException("Couldn't load the trust store from " + trustStoreFilename);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
            tmf.init(trustStore);
            trustManagers = tmf.getTrustManagers();

        }
        return trustManagers;
    }

    public KeyManager[] getKeyManagers() throws GeneralSecurityException {
        return null;
    }


}
