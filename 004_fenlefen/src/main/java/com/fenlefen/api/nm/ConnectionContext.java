/*
 * Builds and holds the JAX-RS client for one Node Manager base URL. The client gets an SSL context
 * and hostname verifier from a trust profile, JSON and multipart support, request logging, HTTP
 * basic authentication and an optional proxy. NodeManagerClient creates it through its static
 * factories and reads rootWebResource directly, while timeout and debug changes are later applied
 * to this same instance.
 */
package com.fenlefen.api.nm;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.fenlefen.jce.JCEProvider;
import com.fenlefen.jce.SSLTrustProfile;

import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;

import org.apache.http.client.utils.URIBuilder;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.filter.LoggingFilter;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

public class ConnectionContext {
    final String url;
    final String username;
    final String password;

    final Logger jerseyLogger;

    Client client;
    WebTarget rootWebResource;

    /**
     * The trust store file name and password are wrapped in a LaxTrustProfile; a null or blank
     * file name selects the platform default trust store.
     */
    ConnectionContext(
            final String url,
            final String username,
            final String password,
            String trustStoreFilename,
            String trustStorePassword)
            throws GeneralSecurityException, URISyntaxException {
        this(url, username, password, new LaxTrustProfile(trustStoreFilename, trustStorePassword));

    }

    ConnectionContext(
            final String url,
            final String username,
            final String password,
            SSLTrustProfile trustProfile)
            throws GeneralSecurityException, URISyntaxException {
        // The private constructor runs first, so jerseyLogger exists before the LoggingFilter
        // below is registered with it.
        this(url, username, password);

        SSLContext ctx = JCEProvider.getSSLContext(trustProfile);

        // SUPPRESS_HTTP_COMPLIANCE_VALIDATION makes Jersey log a warning instead of failing when a
        // POST or PUT carries a null entity, as ManagementClient sends. The true given to
        // LoggingFilter also logs message bodies.
        ClientConfig config = new ClientConfig()
                .register(MultiPartFeature.class)
                .register(JacksonJsonProvider.class)
                .register(new LoggingFilter(jerseyLogger, true))
                .register(HttpAuthenticationFeature.basic(username, password))
                .property(ClientProperties.SUPPRESS_HTTP_COMPLIANCE_VALIDATION, true);

        // The hostname verifier comes from the same trust profile as the SSL context, so one
        // object sets both checks.
        client = ClientBuilder.newBuilder()
                .withConfig(addProxyConfigIfExists(config))
                .sslContext(ctx)
                .hostnameVerifier(trustProfile.getHostnameVerifier())
                .build();
        rootWebResource = client.target(url);
    }

    private ConnectionContext(final String url, final String username, final String password) {
        this.url = url;
        this.username = username;
        this.password = password;

        // Logger.getLogger returns one logger per name, so every ConnectionContext in the JVM
        // shares it, and creating a new context switches logging off for all of them.
        jerseyLogger = Logger.getLogger(ConnectionContext.class.getName());
        jerseyLogger.setLevel(Level.OFF);
    }

    public synchronized void setDebug(boolean debug) {
        if (debug) {
            jerseyLogger.setLevel(Level.INFO);
            // Existing handlers are removed first so that repeated calls do not print each line
            // several times.
            for (Handler handler : jerseyLogger.getHandlers()) {
                jerseyLogger.removeHandler(handler);
            }
            jerseyLogger.addHandler(new StreamHandler(System.out, new SimpleFormatter()));
        } else {
            jerseyLogger.setLevel(Level.OFF);
        }
    }

    public String getURL() {
        return url;
    }

    public void setReadTimeout(int interval) {
        client.property(ClientProperties.READ_TIMEOUT, interval);
    }

    public void setConnectTimeout(int interval) {
        client.property(ClientProperties.CONNECT_TIMEOUT, interval);
    }

    private ClientConfig addProxyConfigIfExists(ClientConfig config) throws NumberFormatException, URISyntaxException {
        // When IS_ANM_PROXY_SET is true, both host and port come from ProxyPropertyConstants, even
        // if its port is empty. Otherwise the standard http.proxyHost and http.proxyPort system
        // properties are used.
        String host = ProxyPropertyConstants.IS_ANM_PROXY_SET ? ProxyPropertyConstants.ANM_PROXY_HOST : System.getProperty("http.proxyHost", "");
        String port = ProxyPropertyConstants.IS_ANM_PROXY_SET ? ProxyPropertyConstants.ANM_PROXY_PORT : System.getProperty("http.proxyPort", "");

        if (host.isEmpty()) {
            return config;
        }
        // Set the proxy URI and the connector
        String uri = new URIBuilder().setScheme("http").setHost(host).setPort(port.isEmpty() ? -1 : Integer.parseInt(port)).build().toString();
        config.property(ClientProperties.PROXY_URI, uri);

        config.connectorProvider(new ApacheConnectorProvider());
        return config;
    }
}
