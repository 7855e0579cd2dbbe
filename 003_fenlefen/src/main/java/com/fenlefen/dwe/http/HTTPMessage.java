/*
 * Message built from an incoming server transaction. The constructor splits the transaction's
 * headers into HTTP and body headers and wraps the request content as a body. It stores the
 * headers, the transaction, the local port and a monitoring flag as properties, and copies the log
 * mask, payload mask and payload processor from the plugin.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.circuit.Message;
import com.fenlefen.dwe.ContentSource;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;

/** An HTTP request. This message has additional attributes compared with
 * a Message object.
 */
public class HTTPMessage extends Message {
    public  HeaderSet httpHeaders;
    public  HeaderSet bodyHeaders;
    public  HTTPProtocol protocol;
    public  ServerTransaction txn;

    HTTPMessage(HTTPPlugin httpPlugin, HTTPProtocol protocol, ServerTransaction txn, CorrelationID id, Object src) {
        super(id, src);
        this.txn = txn;
        this.protocol = protocol;
        httpHeaders = txn.getHeaders();
        bodyHeaders = Transaction.separateHeaders(httpHeaders);

        ContentSource msgSource = txn.getSource();
        ContentType contentType = (ContentType) bodyHeaders.getParsed(ContentType.parser);
        // A request without a parseable Content-Type is treated as text/plain.
        if (contentType == null) contentType = Body.CT_TEXT_PLAIN;
        
        // A transaction without a content source gives a null body.
        Body requestBody = 
            msgSource != null ? Body.create(bodyHeaders, contentType, msgSource) : null;

        put("content.body", requestBody); 
        put("http.headers", httpHeaders);
        put("http.client", txn);
        put("leg0", txn.getOPEvent());
        // The local port as a string, for example "8080".
        put("message.source", new Integer(txn.getLocalAddr().getPort()).toString());

        boolean protocolMonitored = protocol.shouldMonitor();

        // Monitoring is on only when it is enabled both globally and for this protocol.
        put("monitoring.enabled", Boolean.valueOf(GlobalMetricsMonitorWrapper.isMonitoringEnabled()) && protocolMonitored);

        setLogMask(httpPlugin.logMask);
        setPayloadMask(httpPlugin.payloadMask);
        setPayloadProcessor(httpPlugin.payloadProcessor);
    }
}
