package com.fenlefen.ama.jndi;

import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * How the embedded broker of this process is reached: published by the broker module when it
 * starts, read by {@link InitialContextFactory} to give JMS clients their provider URL and SSL
 * managers.
 */
public final class AmaStaticConfiguration {
    public static volatile String brokerSchema = "tcp";
    public static volatile String brokerInterface = "localhost";
    public static volatile String brokerPort = "61616";
    public static volatile String brokerQuery = null;
    public static volatile String cipherSuites = null;
    public static volatile List<? extends KeyManager> keyManagers = null;
    public static volatile List<? extends TrustManager> trustManagers = null;

    private AmaStaticConfiguration() {
    }
}
