/*
 * Stand-in for the native host's HTTP client, called by the native stand-in (stubs/native) for
 * dwe.ConnectionCache and dwe.http.ClientTransaction: a connection names scheme, host and port; a
 * transaction gathers the request's headers, request line and body, and makes the request (plain
 * HTTP/1.1, or HTTPS when the connection cache has an SSL context: its default identity is the
 * client certificate, and the connection's custom verifier, if any, checks the peer's chain) when
 * the response is read.
 */
package com.fenlefen.host;

import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.dwe.http.ClientTransaction;
import com.fenlefen.dwe.http.Response;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.security.openssl.CertVerifier;
import com.fenlefen.security.openssl.SSLContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HostHttpClient {
    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, String> connections = new ConcurrentHashMap<Long, String>();
    private static final Map<Long, Consumer<HttpsURLConnection>> https = new ConcurrentHashMap<Long, Consumer<HttpsURLConnection>>();
    /** Per SSL context and verifier, as the connection cache hands them on each call: the socket set-up they make. */
    private static final Map<List<Object>, Consumer<HttpsURLConnection>> secure = new ConcurrentHashMap<List<Object>, Consumer<HttpsURLConnection>>();
    private static final Map<Long, Exchange> exchanges = new ConcurrentHashMap<Long, Exchange>();

    private static class Exchange {
        String base;
        Consumer<HttpsURLConnection> https;
        String verb;
        String url;
        Body body;
        final List<String[]> headers = new ArrayList<String[]>();
    }

    public static long connect(SSLContext context, CertVerifier verifier, String host, String port) throws Exception {
        long handle = handles.incrementAndGet();
        connections.put(handle, (context != null ? "https://" : "http://") + host + ":" + port);
        List<Object> key = Arrays.asList(context, verifier);
        if (context != null && !secure.containsKey(key)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(null, null);
            SSLContext.Identity id = context.getId(null);
            if (id != null) keys.setKeyEntry("id", id.privateKey, new char[0], id.chain != null ? id.chain : new X509Certificate[] {id.certificate});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, new char[0]);
            TrustManager[] trust = null;
            if (verifier != null) {
                trust = new TrustManager[] {new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        throw new CertificateException("client side");
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        if (!verifier.validate(chain)) throw new CertificateException("peer certificate not accepted: " + chain[0].getSubjectX500Principal());
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }};
            }
            javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), trust, null);
            SSLSocketFactory factory = tls.getSocketFactory();
            secure.put(key, c -> {
                c.setSSLSocketFactory(factory);
                // the custom verifier checks the peer's certificates in place of its host name
                if (verifier != null) c.setHostnameVerifier((name, session) -> true);
            });
        }
        if (context != null) https.put(handle, secure.get(key));
        return handle;
    }

    public static long begin(long connection) {
        Exchange e = new Exchange();
        e.base = connections.get(connection);
        e.https = https.get(connection);
        long handle = handles.incrementAndGet();
        exchanges.put(handle, e);
        return handle;
    }

    public static void header(long transaction, String name, String value, boolean replace) {
        List<String[]> headers = exchanges.get(transaction).headers;
        if (replace) headers.removeIf(h -> h[0].equalsIgnoreCase(name));
        headers.add(new String[] {name, value});
    }

    public static void send(long transaction, String verb, String url, Body body) {
        Exchange e = exchanges.get(transaction);
        e.verb = verb;
        e.url = url;
        if (body != null) {
            for (Map.Entry<String, HeaderSet.HeaderEntry> entry : body.getHeaders().entrySet()) {
                for (HeaderSet.Header value : entry.getValue()) {
                    header(transaction, entry.getKey(), value.toString(), true);
                }
            }
        }
    }

    public static void body(long transaction, Body body) {
        exchanges.get(transaction).body = body;
    }

    public static Response respond(long transaction, ClientTransaction txn) throws IOException {
        Exchange e = exchanges.get(transaction);
        HttpURLConnection c = (HttpURLConnection) new URL(e.base + e.url).openConnection();
        c.setInstanceFollowRedirects(false);
        if (e.https != null) e.https.accept((HttpsURLConnection) c);
        c.setRequestMethod(e.verb);
        for (String[] h : e.headers) {
            c.addRequestProperty(h[0], h[1]);
        }
        if (e.body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                e.body.write(out, 0);
            }
        }
        Response r = new Response();
        r.code = c.getResponseCode();
        r.text = c.getResponseMessage();
        r.versionMajor = 1;
        r.versionMinor = 1;
        r.transaction = txn;
        r.headers = new HeaderSet();
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
            if (h.getKey() == null) continue;
            for (String value : h.getValue()) {
                r.headers.addHeader(h.getKey(), value);
            }
        }
        InputStream in = r.code >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream stream = in) {
                stream.transferTo(bytes);
            }
            r.content = new ByteArrayContentSource(bytes.toByteArray());
        }
        return r;
    }

    public static void end(long transaction) {
        exchanges.remove(transaction);
    }
}
