/*
 * Supplies Apache FtpServer with a fixed TLS setup: no client certificate is requested, no
 * explicit cipher suite list is given, and each context request builds a fresh TLS context around
 * the single optional key manager passed to the constructor.
 */
package com.fenlefen.fileservice.ftp.ssl;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509KeyManager;

import org.apache.ftpserver.ssl.ClientAuth;
import org.apache.ftpserver.ssl.SslConfiguration;

public class SSLConfig implements SslConfiguration{

    private X509KeyManager keyManager;

    public SSLConfig(X509KeyManager keyManager) {
        this.keyManager = keyManager;
    }

    @Override
    public ClientAuth getClientAuth() {
        return ClientAuth.NONE;
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return null;
    }

    @Override
    public SSLContext getSSLContext() throws GeneralSecurityException {
        try {
            KeyManager[] keyManagers = null;
            // When no key manager was given, the array stays null and the context is initialised
            // without key material of its own.
            if(keyManager!=null){
                keyManagers = new KeyManager[] { keyManager };
            }

            SSLContext context = SSLContext.getInstance("TLS");
            // Passing null for trust managers makes the JSSE provider use its default trust
            // managers.
            context.init(keyManagers, null, new SecureRandom());
            return context;
        } catch (Exception e) {
            // Any failure, including a checked GeneralSecurityException, reaches the caller as an
            // unchecked RuntimeException wrapping it.
            throw new RuntimeException(e);
        }
    }

    @Override
    public SSLContext getSSLContext(String s) throws GeneralSecurityException {
        // The argument is ignored, so every caller gets the same kind of freshly built context.
        return getSSLContext();
    }
}
