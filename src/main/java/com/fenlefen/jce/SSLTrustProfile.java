package com.fenlefen.jce;

import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * What an SSL client trusts and presents.
 */
public interface SSLTrustProfile
{
    HostnameVerifier getHostnameVerifier();

    TrustManager[] getTrustManagers() throws GeneralSecurityException;

    /** The client's keys, or null to present no certificate. */
    KeyManager[] getKeyManagers() throws GeneralSecurityException;
}
