/*
 * Registers this gateway with each configured Admin Node Manager by POSTing a JSON description
 * over TLS with a client certificate. The constructor loads the topology PKCS12 keystore with the
 * service passphrase, turns each host into an https registration URI, and builds the JSON body
 * once. It throws RuntimeException if the keystore, the local address or the JSON cannot be
 * obtained. run posts to every URI with a fresh client, and logStatus keeps a per-URI state so
 * that only changes between success and failure are logged.
 */
package com.fenlefen.emt;

import com.fenlefen.api.topology.model.TopologyCertificate;
import com.fenlefen.dwe.Service;
import com.fenlefen.trace.Trace;
import com.fenlefen.version.ProductVersion;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.TrustStrategy;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class NotifyNodeManagerAction implements Runnable {
    private static final String PROTOCOL = "https://";
    private static final String REGISTRATION_URL = "/api/topology/emt/registergateway";

    private final List<URI> nmUrlList = new ArrayList<>();
    private final String contentBody;

    // flags to avoid repeatedly logging errors/successes
    private enum State {START, UNREGISTERED, REGISTERED};
    /**
     * A URI missing from the map counts as START, so its first outcome is always logged.
     */
    private final Map<URI, State> states = new HashMap<>();

    private final KeyStore keystore;
    private final char[] keystorePassword;

    public NotifyNodeManagerAction(String hostPort) {
        // The service passphrase both opens the keystore and unlocks its private key in
        // getHttpClient.
        keystorePassword = Service.getInstance().getPassphrase().toCharArray();
        keystore = setupKeyStore(keystorePassword);

        for (String nmUrl : ExternallyManagedTopology.getAnmHosts()) {
            String url = PROTOCOL + nmUrl + REGISTRATION_URL;
            try {
                // A host that cannot form a valid URI is logged and skipped, so the list can be
                // shorter than the host list, or empty.
                nmUrlList.add(new URL(url).toURI());
            } catch (Exception e) {
                Trace.error("Invalid Admin Node Manager address '" + nmUrl + "': " + e);
            }
        }

        String hostAddress;
        try {
            hostAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            Trace.error("Failed to retrieve local host address: " + e);
            throw new RuntimeException(e);
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("groupName", Service.getInstance().getGroupID());
            obj.put("instanceID", Service.getInstance().getServiceID());
            obj.put("hostAddress", hostAddress);
            obj.put("hostPort", hostPort);
            obj.put("productVersion", ProductVersion.getLabel());
            obj.put("image", ExternallyManagedTopology.getImageId());
            // Built once, this body is sent unchanged on every run to every URI.
            contentBody = obj.toString();
        } catch (JSONException e) {
            Trace.error("Failed to create JSON body for EMT registration request: " + e);
            throw new RuntimeException(e);
        }
    }

    List<URI> getNmUrlList() {
        return nmUrlList;
    }

    private KeyStore setupKeyStore(char[] keystorePassword) {
        String topologyP12 = System.getProperty("VDISTDIR") + "/groups/certs/topology.p12";
        KeyStore keystore = null;
        try (InputStream p12 = new FileInputStream(topologyP12);) {
            // The keystore is created with a BouncyCastle provider instance passed directly to
            // KeyStore.getInstance.
            keystore = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
            keystore.load(p12, keystorePassword);
        } catch (IOException | NoSuchAlgorithmException | CertificateException | KeyStoreException e) {
            Trace.error("Error reading topology p12 file for EMT registration request: " + e);
            throw new RuntimeException(e);
        }

        return keystore;
    }

    @Override
    public void run() {
        // register with every URL in nmUrlList
        for (URI url : nmUrlList) {
            try {
                // Each URI is handled in its own try, so a failure for one host does not stop
                // registration with the rest.
                HttpPost httppost = new HttpPost(url);
                httppost.setHeader("Content-Type", "application/json");
                httppost.setEntity(new StringEntity(contentBody, "UTF-8"));

                Trace.debug("Registering with ANM at " + url + ":\n" + contentBody);

                // A new client is built for each request; it is closed together with the response
                // by try-with-resources.
                try (CloseableHttpClient client = getHttpClient();
                     CloseableHttpResponse response = client.execute(httppost);) {
                    int statusCode = response.getStatusLine().getStatusCode();
                    logStatus(url, statusCode, null);
                }
            } catch (Exception e) {
                // A status of 0 together with the exception marks the attempt as failed.
                logStatus(url, 0, e);
            }
        }
    }

    private CloseableHttpClient getHttpClient() {
        try {
            SSLContextBuilder builder = new SSLContextBuilder();
            // The same keystore supplies the client key for mutual TLS and the trust certificates.
            builder
                .loadKeyMaterial(keystore, keystorePassword)
                .loadTrustMaterial(keystore, new TrustStrategy() {
                    @Override
                    public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        // The server chain is accepted outright when the gateway-side
                        // TopologyCertificate reports a domain match with the server's
                        // certificate. When isTrusted returns false, the chain is still checked
                        // against the certificates in the keystore.
                        TopologyCertificate anm = new TopologyCertificate(chain);
                        TopologyCertificate gw = new TopologyCertificate(true);
                        return gw.matchingDomain(anm.getCertificate());
                    }
                });

            // NoopHostnameVerifier skips comparing the host name with the certificate, so
            // acceptance depends only on the trust decision above.
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build(), new NoopHostnameVerifier());
            CloseableHttpClient httpclient = HttpClients.custom().setSSLSocketFactory(sslsf).build();

            return httpclient;
        } catch (Exception e) {
            Trace.error("Error creating HTTPS client: " + e);
            throw new RuntimeException(e);
        }
    }

    private void logStatus(URI url, int statusCode, Exception e) {
        // Success means no exception and a status from 200 to 204 inclusive; 201 counts as
        // success, while 301 or 500 counts as failure.
        boolean success = (e == null && statusCode >= 200 && statusCode <= 204);
        State state = states.getOrDefault(url, State.START);

        // Only transitions are logged. A first failure logs an error, further failures stay
        // silent, and the next success logs info and resets the cycle.
        if (success && (state == State.START || state == State.UNREGISTERED)) {
            states.put(url, State.REGISTERED);
            Trace.info("Successfully registered with ANM at " + url);
        } else if (!success && (state == State.START || state == State.REGISTERED)) {
            states.put(url, State.UNREGISTERED);
            String msg = "Error registering with ANM at " + url;
            // The status is omitted when it is 0, which happens when an exception was raised
            // instead of a response.
            if (statusCode > 0) {
                msg += ". Status code: " + statusCode;
            }
            if (e != null) {
                msg += ". Exception: " + e;
            }
            Trace.error(msg);
        }
    }
}
