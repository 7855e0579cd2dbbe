package com.fenlefen.common.http;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A server-side trust manager that names no accepted issuers, so clients are not asked for a
 * certificate. Checks go to the trust manager it wraps; without one, a client is accepted and a
 * server is refused.
 */
public class X509NoClientAuthTrustManager implements X509TrustManager
{
    private final X509TrustManager trust;

    public X509NoClientAuthTrustManager(X509TrustManager trust)
    {
        this.trust = trust;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        if (trust != null && chain != null && chain.length > 0)
            trust.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        if (trust == null)
            throw new CertificateException("no trusted certificates");
        trust.checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        return new X509Certificate[0];
    }
}
