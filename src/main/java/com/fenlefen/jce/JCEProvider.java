package com.fenlefen.jce;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

import com.fenlefen.trace.Trace;

/**
 * The cryptography the process uses: the Java runtime's own providers.
 */
public class JCEProvider
{
    private JCEProvider()
    {
    }

    /** Readies the cryptography; the runtime's providers need no set-up. */
    public static void initialize()
    {
        Trace.debug("using the Java runtime's security providers");
    }

    /** A TLS context with the profile's key and trust managers. */
    public static SSLContext getSSLContext(SSLTrustProfile profile) throws GeneralSecurityException
    {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(profile.getKeyManagers(), profile.getTrustManagers(), new SecureRandom());
        return ctx;
    }
}
