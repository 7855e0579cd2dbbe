/*
 * Reports this gateway to each configured Admin Node Manager by an HTTPS POST whose JSON body
 * describes the instance and counts the transactions handled since that ANM last accepted a
 * report. The static counter is raised by transactionComplete from request handling and read by
 * run. Each NodeManager keeps its own last-sent count and registration state, so one ANM failing
 * does not change another's figures. The constructor loads the topology keystore, builds the
 * client and resets the counter; run may then be called repeatedly until shutdown closes the
 * client.
 */
package com.fenlefen.emt;

import com.fenlefen.api.topology.model.TopologyCertificate;
import com.fenlefen.dwe.Service;
import com.fenlefen.reporting.rtm.SystemMonitor;
import com.fenlefen.security.bless.LicensedFeatureRegistry;
import com.fenlefen.trace.Trace;
import com.fenlefen.version.ProductVersion;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.TrustStrategy;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class NotifyNodeManagerAction implements Runnable
{
    /**
     * START holds until the first reply; logStatus then moves each ANM between UNREGISTERED and
     * REGISTERED.
     */
    private static enum State {START, UNREGISTERED, REGISTERED}

    /**
     * Static, so every instance and every transactionComplete caller on any thread shares it;
     * AtomicLong keeps increments from separate threads from being lost.
     */
    private static final AtomicLong numTransactions = new AtomicLong();

    private final CloseableHttpClient httpClient;
    private final ExternallyManagedTopology.EmtConfig emtConfig;
    private final List<NodeManager> nmList;
    private final String hostAddress;
    private final String hostPort;
    private final char[] keystorePassword;
    private final KeyStore keystore;
    private final TopologyCertificate gwTopologyCert;


    public static void transactionComplete(URL requestUrl)
    {
        if (includeTransaction(requestUrl))
        {
            numTransactions.incrementAndGet();
        }
    }

    /**
     * A request is counted unless it matches both the healthcheck port and path: with defaults,
     * port 8080 path /healthcheck is skipped, port 8080 path /api is counted, and port 8443 path
     * /healthcheck is counted. A null URL is never counted.
     */
    private static boolean includeTransaction(URL requestUrl)
    {
        // ignore healthcheck requests
        if (requestUrl != null
                && (requestUrl.getPort() != ExternallyManagedTopology.getHealthCheckPort()
                    || !requestUrl.getPath().equals(ExternallyManagedTopology.getHealthCheckPath())))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public NotifyNodeManagerAction(ExternallyManagedTopology.EmtConfig config, String hostPort)
    {
        nmList = new ArrayList<>();

        // The service passphrase opens the topology keystore and its private key.
        keystorePassword = Service.getInstance().getPassphrase().toCharArray();
        keystore = setupKeyStore(keystorePassword);

        this.emtConfig = config;

        // An address that cannot form a URL is logged and skipped, so nmList may be shorter than
        // the host list, or empty.
        for (String nmHostname : emtConfig.emtAnmHosts)
        {
            try
            {
                nmList.add(new NodeManager(nmHostname));
            }
            catch (Exception e)
            {
                Trace.error("Invalid Admin Node Manager address '" + nmHostname + "': " + e);
            }
        }

        try
        {
            // A failure here, or when loading the certificate, keystore or client, throws out of
            // the constructor, so ExternallyManagedTopology.configure fails before anything is
            // scheduled.
            hostAddress = InetAddress.getLocalHost().getHostAddress();
        }
        catch (Exception e)
        {
            Trace.error("Failed to retrieve local host address: " + e);
            throw new RuntimeException(e);
        }

        this.hostPort = hostPort;

        try
        {
            // The gateway's own topology certificate; each ANM's certificate chain is checked
            // against its domain.
            gwTopologyCert = new TopologyCertificate(true);
        }
        catch (Exception e)
        {
            Trace.error("Failed to load Gateway topology cert: " + e);
            throw new RuntimeException(e);
        }

        this.httpClient = getHttpClient();

        // Transactions completed before construction are never reported.
        numTransactions.set(0L);
    }


    boolean anmListProvided()
    {
        return !nmList.isEmpty();
    }

    private KeyStore setupKeyStore(char[] keystorePassword)
    {
        // the topology.p12 file includes the cert we need to give to the
        // Admin Node Manager, to authenticate ourselves.

        String topologyP12 = System.getProperty("VDISTDIR") + "/groups/certs/topology.p12";
        KeyStore keystore = null;

        // Reads VDISTDIR/groups/certs/topology.p12 with the BouncyCastle PKCS12 provider; any read
        // or parse error aborts construction.
        try (InputStream p12 = new FileInputStream(topologyP12))
        {
            keystore = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
            keystore.load(p12, keystorePassword);
        }
        catch (IOException | NoSuchAlgorithmException | CertificateException | KeyStoreException e)
        {
            Trace.error("Error reading topology p12 file for EMT registration request: " + e);
            throw new RuntimeException(e);
        }
        return keystore;
    }

    private CloseableHttpClient getHttpClient()
    {
        try
        {
            // The socket read, connect and pool-wait timeouts and the connection time-to-live all
            // use emtPollTimeoutMs, so each stage of a request to an unresponsive ANM can wait up
            // to that long (20 s by default).
            SocketConfig socketConfig = SocketConfig.custom()
                    .setSoTimeout(emtConfig.emtPollTimeoutMs)
                    .build();

            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(emtConfig.emtPollTimeoutMs)
                    .setConnectionRequestTimeout(emtConfig.emtPollTimeoutMs)
                    .setSocketTimeout(emtConfig.emtPollTimeoutMs)
                    .build();

            SSLContextBuilder builder = new SSLContextBuilder();
            // The same keystore supplies the client certificate shown to the ANM and the trust
            // material; the strategy accepts a server chain when TopologyCertificate reports a
            // domain match with the gateway certificate.
            builder.loadKeyMaterial(keystore, keystorePassword)
            .loadTrustMaterial(keystore, new TrustStrategy()
            {
                @Override
                public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException
                {
                    // Trust the Admin Node Manager if its certificate has the same domain as that of this Gateway.
                    TopologyCertificate anm = new TopologyCertificate(chain);
                    return gwTopologyCert.matchingDomain(anm.getCertificate());
                }
            });

            // The certificate's host name is not compared with the URL host; acceptance of the
            // server depends only on the trust step above.
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build(), new NoopHostnameVerifier());

            HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();

            httpClientBuilder.setDefaultSocketConfig(socketConfig);
            httpClientBuilder.setDefaultRequestConfig(requestConfig);
            httpClientBuilder.setConnectionTimeToLive(emtConfig.emtPollTimeoutMs, TimeUnit.MILLISECONDS);
            httpClientBuilder.setSSLSocketFactory(sslsf);

            return httpClientBuilder.build();
        }
        catch (Exception e)
        {
            Trace.error("Error creating HTTPS client: " + e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void run()
    {
        // Read once so that every ANM's figure in this run is measured against the same total.
        long currentTransactionCount = numTransactions.get();

        for (NodeManager nm : nmList)
        {
            // If the counter is 120 and this ANM last accepted 100, the body reports 20. On
            // success its mark moves to 120; on failure it stays at 100, so the next run reports
            // everything since the last accepted report.
            String contentBody = createContentBody(currentTransactionCount - nm.lastTransactionCountSent);

            try
            {
                HttpPost httppost = new HttpPost(nm.url);

                httppost.setHeader("Content-Type", "application/json");
                httppost.setEntity(new StringEntity(contentBody, "UTF-8"));

                Trace.debug("Registering with ANM at " + nm.url + ":\n" + contentBody);

                // try-with-resources closes the response; only the status code is used.
                try (CloseableHttpResponse response = httpClient.execute(httppost))
                {
                    int statusCode = response.getStatusLine().getStatusCode();
                    boolean success = logStatus(nm, statusCode, null);
                    if (success) nm.lastTransactionCountSent = currentTransactionCount;
                }
            }
            catch (Exception e)
            {
                // Status 0 stands for no HTTP response, and logStatus leaves it out of the error
                // message.
                logStatus(nm, 0, e);
            }
        }
    }

    public void shutdown()
    {
        if (httpClient != null)
        {
            try
            {
                httpClient.close();
            }
            catch (IOException e)
            {
                Trace.error("Error shutting down HTTP client", e);
            }
        }
    }

    private String createContentBody(long transactionCount)
    {
        JSONObject obj = new JSONObject();
        // A new SystemMonitor is made for each body and shut down in finally, even when a put
        // fails.
        SystemMonitor systemMonitor = new SystemMonitor();

        try
        {
            obj.put("groupName", Service.getInstance().getGroupID());
            obj.put("hostAddress", hostAddress);
            obj.put("hostPort", hostPort);
            obj.put("image", emtConfig.emtImage);
            obj.put("instanceID", Service.getInstance().getServiceID());
            obj.put("licensedFeatures", LicensedFeatureRegistry.getLicensedFeaturesJson());
            obj.put("parentCpuCores", systemMonitor.getNumCpuCores());
            obj.put("parentHostID", emtConfig.emtParentHost);
            obj.put("productVersion", ProductVersion.getLabel());
            // The per-ANM figure passed in by run, not the running total.
            obj.put("transactions", transactionCount);
        }
        catch (JSONException e)
        {
            Trace.error("Failed to create JSON body for EMT registration request: " + e);
            throw new RuntimeException(e);
        }
        finally
        {
            systemMonitor.shutdown();
        }

        return obj.toString();
    }

    private boolean logStatus(NodeManager nm, int statusCode, Exception e)
    {
        if (Trace.isDebugEnabled())
        {
            Trace.debug("Registration response from " + nm.url + ": status code: " + statusCode + ", exception: " + e);
        }

        // Success needs no exception and a status from 200 to 204; 205 or any redirect counts as
        // failure.
        boolean success = (e == null && statusCode >= 200 && statusCode <= 204);

        // Info and error lines appear only when the state changes: the first success or a recovery
        // logs info, the first failure or a loss logs an error, and a repeated outcome adds only
        // the debug line.
        if (success && (nm.regState == State.START || nm.regState == State.UNREGISTERED))
        {
            nm.regState = State.REGISTERED;
            Trace.info("Successfully registered with ANM at " + nm.url);
        }
        else if (!success && (nm.regState == State.START || nm.regState == State.REGISTERED))
        {
            nm.regState = State.UNREGISTERED;
            String msg = "Error registering with ANM at " + nm.url;
            if (statusCode > 0) msg += ". Status code: " + statusCode;
            if (e != null) msg += ". Exception: " + e;
            Trace.error(msg);
        }

        return success;
    }

    /**
     * Per-ANM state, read and changed only by run and logStatus.
     */
    private final class NodeManager
    {
        private static final String PROTOCOL         = "https://";
        private static final String REGISTRATION_URL = "/api/topology/emt/registergateway";

        final URI url;
        long lastTransactionCountSent = 0;
        State regState = State.START;

        NodeManager(String hostname) throws MalformedURLException, URISyntaxException
        {
            url = new URL(PROTOCOL + hostname + REGISTRATION_URL).toURI();
        }
    }
}
