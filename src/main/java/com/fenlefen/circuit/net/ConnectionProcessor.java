/*
 * Sends the message over an HttpURLConnection to the URL that the filter's selector yields for it,
 * and copies the response's status, headers and body back into the message. invoke drives one
 * request through send and then reads it with receive; when the answer is 401 and an
 * authentication handler was set through configureAuthenticationProfile, it sends once more as a
 * challenged attempt. send applies, in order, the CA trust of the connection context, the
 * credentials, the verb, the copied headers and the body. An empty URL aborts the circuit, while
 * an IOException records FAILURE and makes the filter fail.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.dwe.http.WSRemotePeer;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Sends the message to the URL of its ConnectToURLFilter: the verb "http.request.verb" (POST
 * when the message has a body, else GET), the headers "http.headers" and the body
 * "content.body". The response replaces them (http.response.status, http.response.info,
 * http.headers, content.body). "filter.connect.to.url.result" tells whether a response came;
 * when none did, "filter.connect.to.url.failure.description" says why and the filter fails.
 */
public class ConnectionProcessor extends MessageProcessor {

    /**
     * The values stored under "filter.connect.to.url.result".
     */
    public static enum ProcessorResult { SUCCESS, FAILURE }

    /** The URL the message was sent to, once a response came. */
    private static final String CONNECTED_URL = "filter.connect.to.url.connected";

    /**
     * The peer the message reached through a connection processor (no pooled connection is
     * kept), or null when it reached none.
     */
    public static WSRemotePeer getMessageConnection(Message m) {
        // A new peer object is made from the stored URL text on every call.
        Object url = m.get(CONNECTED_URL);
        return (url != null) ? new WSRemotePeer(null, url.toString()) : null;
    }

    private final ConnectionContext connectionContext = new ConnectionContext();
    /**
     * Stays null until a profile is configured; while null, no credentials are sent and a 401 is
     * not retried.
     */
    private AuthnConnectionHandler connectionHandler;

    public ConnectionContext getConnectionContext() {
        return connectionContext;
    }

    public AuthnConnectionHandler getConnectionHandler() {
        return connectionHandler;
    }

    public void configureAuthenticationProfile(AuthnConnectionHandler handler) {
        this.connectionHandler = handler;
    }

    @Override
    public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
        // The ${...} parts are evaluated against this message, so the target can differ from one
        // message to the next.
        String url = ((ConnectToURLFilter) getFilter()).url.substitute(m);
        if (url == null || url.isEmpty())
            throw new CircuitAbortException("filter '" + getFilter().getName() + "' has no URL to connect to");
        try {
            HttpURLConnection conn = send(url, m, false);
            // The retry replaces the first connection only when the handler had credentials to
            // send; otherwise the 401 response is read into the message like any other response.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && connectionHandler != null) {
                HttpURLConnection retry = send(url, m, true);
                if (retry != null) {
                    conn.disconnect();
                    conn = retry;
                }
            }
            // The connected URL is recorded only after the response has been read, so a failure in
            // receive leaves it unset.
            receive(conn, m);
            m.put(CONNECTED_URL, url);
            m.put("filter.connect.to.url.result", ProcessorResult.SUCCESS);
            return true;
        } catch (IOException e) {
            Trace.error("cannot connect to " + url, e);
            m.put("filter.connect.to.url.result", ProcessorResult.FAILURE);
            m.put("filter.connect.to.url.failure.description", e.toString());
            return false;
        }
    }

    /**
     * Sends the request; for a retry after a challenge, null when the handler has no credentials.
     */
    private HttpURLConnection send(String url, Message m, boolean challenged) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        List<X509Certificate> cas = connectionContext.getSslContext().getCaCertificates();
        // A dedicated socket factory is used only for HTTPS with at least one configured CA;
        // otherwise the JVM's default trust applies.
        if (conn instanceof HttpsURLConnection && !cas.isEmpty())
            ((HttpsURLConnection) conn).setSSLSocketFactory(trusting(cas));
        if (connectionHandler != null) {
            boolean sent = connectionHandler.authenticate(conn, challenged);
            // On a first attempt a false result just means nothing is sent preemptively; only on
            // the challenged retry does it stop the request.
            if (challenged && !sent)
                return null;
        }
        Body body = (Body) m.get("content.body");
        Object verb = m.get("http.request.verb");
        // A verb in the message wins; without one, a body gives POST and no body gives GET.
        conn.setRequestMethod(verb != null ? verb.toString() : (body != null ? "POST" : "GET"));
        HeaderSet headers = (HeaderSet) m.get("http.headers");
        if (headers != null) {
            for (Map.Entry<String, HeaderSet.HeaderEntry> e : headers.entrySet()) {
                // Host and Content-Length are left to HttpURLConnection, which derives them from
                // the URL and the bytes written.
                if (e.getKey().equalsIgnoreCase("Host") || e.getKey().equalsIgnoreCase("Content-Length"))
                    continue;
                // addRequestProperty keeps every value, so a repeated header goes out as several
                // lines.
                for (HeaderSet.Header h : e.getValue())
                    conn.addRequestProperty(e.getKey(), h.toString());
            }
        }
        // A GET never carries a body, even when the message has one.
        if (body != null && !conn.getRequestMethod().equals("GET")) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", headerValue(body.getContentType()));
            // Closing the stream finishes the request body before the response is asked for.
            try (OutputStream os = conn.getOutputStream()) {
                body.write(os, 0);
            }
        }
        return conn;
    }

    private void receive(HttpURLConnection conn, Message m) throws IOException {
        int status = conn.getResponseCode();
        HeaderSet headers = new HeaderSet();
        for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
            // HttpURLConnection puts the status line under a null key; it is not a header.
            if (e.getKey() == null)
                continue;
            for (String v : e.getValue())
                headers.addHeader(e.getKey(), v);
        }
        byte[] bytes;
        // Error statuses are read from the error stream, which can be null, giving an empty body.
        try (InputStream is = (status >= 400) ? conn.getErrorStream() : conn.getInputStream()) {
            bytes = (is != null) ? is.readAllBytes() : new byte[0];
        }
        ContentType ct = null;
        if (conn.getContentType() != null) {
            try {
                ct = (ContentType) ContentType.parser.parse(conn.getContentType());
            } catch (ParseException e) {
                Trace.debug("unparsable response content type " + conn.getContentType());
            }
        }
        m.put("http.response.status", status);
        m.put("http.response.info", conn.getResponseMessage());
        m.put("http.headers", headers);
        // With no bytes and no content type, content.body becomes null, as for a 204 response
        // without a Content-Type.
        m.put("content.body", bytes.length == 0 && ct == null ? null
            : Body.create(headers.separateContentHeaders(), ct, new ByteArrayContentSource(bytes)));
    }

    /** A socket factory that trusts exactly the given CA certificates. */
    private static SSLSocketFactory trusting(List<X509Certificate> cas) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty in-memory key store; the CAs go in under the
            // aliases ca0, ca1 and so on.
            ks.load(null, null);
            for (int i = 0; i < cas.size(); i++)
                ks.setCertificateEntry("ca" + i, cas.get(i));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ssl = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is offered; the null random
            // source selects the default one.
            ssl.init(null, tmf.getTrustManagers(), null);
            return ssl.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Wrapped so that callers see a plain IOException and take the FAILURE path.
            throw new IOException(e);
        }
    }

    /** The content type as one header line: type/subtype; name="value"... */
    private static String headerValue(ContentType ct) {
        StringBuilder sb = new StringBuilder(ct.getType());
        for (Iterator<Map.Entry<String, String>> it = ct.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> p = it.next();
            // Every parameter value is quoted, so text/xml with charset utf-8 is written as
            // text/xml; charset="utf-8".
            sb.append("; ").append(p.getKey()).append("=\"").append(p.getValue()).append('"');
        }
        return sb.toString();
    }
}
