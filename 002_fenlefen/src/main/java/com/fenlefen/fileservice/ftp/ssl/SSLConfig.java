package com.fenlefen.fileservice.ftp.ssl;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;

import org.apache.ftpserver.ssl.ClientAuth;
import org.apache.ftpserver.ssl.SslConfiguration;

/**
 * Apache FtpServer SSL settings that serve the certificate from the given key manager and never
 * request a client certificate.
 */
public class SSLConfig implements SslConfiguration {

    private X509KeyManager keyManager;

    public SSLConfig(X509KeyManager keyManager) {
        this.keyManager = keyManager;
    }

    @Override
    public ClientAuth getClientAuth() {
        return ClientAuth.NONE;
    }
    /**
     * Get enabled cipher suites
     */
    @Override
    public String[] getEnabledCipherSuites() {
        return null;
    }
    /**
     * Get the enabled protocols
     */
    @Override
    public String[] getEnabledProtocols() {
        return null;
    }
    /**
     * Get the SSL socket factory (the server uses it for secure data connections, so it serves
     * the certificate of the key manager too)
     */
    @Override
    public SSLSocketFactory getSocketFactory() throws GeneralSecurityException {
        return getSSLContext().getSocketFactory();
    }
    /**
     * Get the SSL context
     */
    @Override
    public SSLContext getSSLContext() throws GeneralSecurityException {
        try {
            // A null key manager leaves keyManagers null, so init falls back to the installed
            // default key managers.
            KeyManager[] keyManagers = null;
            if (keyManager != null) {
            	keyManagers = new KeyManager[] { keyManager };
            }
            //tls 1.3
            SSLContext context = SSLContext.getInstance("TLSv1.3");
            // A null trust manager array makes init use the installed default trust managers.
            context.init(keyManagers, null, new SecureRandom());
            return context;
        } catch(Exception e) {
        	// Any failure, including TLSv1.3 being unavailable, surfaces as an unchecked
        	// RuntimeException, not a GeneralSecurityException.
        	throw new RuntimeException(e);
        }
    }
    
    /**
     * Every requested protocol gets the same TLSv1.3 context.
     */
    public SSLContext getSSLContext(String protocol) throws GeneralSecurityException {
        //ignore the protocol
        return this.getSSLContext();
    }
}
