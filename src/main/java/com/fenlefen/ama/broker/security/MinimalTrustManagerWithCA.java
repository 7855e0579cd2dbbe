package com.fenlefen.ama.broker.security;

import com.fenlefen.security.MinimalTrustManager;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Trusts a chain that holds one of the given certificates or a certificate signed by one of them.
 */
public class MinimalTrustManagerWithCA extends MinimalTrustManager {

    public MinimalTrustManagerWithCA(Collection<X509Certificate> trustedCerts) {
        super(new ArrayList<X509Certificate>(trustedCerts));
    }
}
