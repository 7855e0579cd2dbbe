/*
 * Builds a circuit message from an incoming server transaction. The constructor splits the
 * transaction headers into content headers and HTTP headers and wraps any request content as a
 * Body. It stores the body, headers, transaction, OP event, local port and monitoring flag in the
 * message under fixed keys. When a plugin is given, its log mask, payload mask and payload
 * processor are copied onto the message.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.circuit.Message;
import com.fenlefen.dwe.ContentSource;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;

import java.util.Map;

public class HTTPMessage extends Message {
    public ServerTransaction txn;
    public HeaderSet httpHeaders;
    public HeaderSet bodyHeaders;
    public HTTPProtocol protocol;

    public HTTPMessage(HTTPPlugin httpPlugin,HTTPProtocol protocol, ServerTransaction txn, CorrelationID id, Object src, Map<String, Object> topcontext) {
        super(id, src, topcontext);
        this.txn = txn;
        this.protocol = protocol;
        HeaderSet headers = txn.getHeaders();
        if(headers == null)
            throw new IllegalArgumentException("No headers found in the http transaction.");

        bodyHeaders = headers.separateContentHeaders();
        httpHeaders = headers;

        ContentSource msgSource = txn.getSource();

        // Without a parsed content type, the body falls back to Body.CT_TEXT_PLAIN.
        ContentType contentType = (ContentType) bodyHeaders.getParsed(ContentType.parser);
        if(contentType == null)
            contentType = Body.CT_TEXT_PLAIN;

        // With no content source, content.body is still stored, as null.
        Body requestBody = (msgSource != null) ? Body.create(bodyHeaders, contentType, msgSource) : null;
        put("content.body", requestBody);

        put("http.headers", httpHeaders);
        put("http.client", txn);
        put("leg0", txn.getOPEvent());
        // The local port is stored as a decimal string, such as "8080".
        put("message.source", new Integer(txn.getLocalAddr().getPort()).toString());
        put("monitoring.enabled", GlobalMetricsMonitorWrapper.isMonitoringEnabled());
        if (null != httpPlugin) {
            setLogMask(httpPlugin.logMask);
            setPayloadMask(httpPlugin.payloadMask);
            setPayloadProcessor(httpPlugin.payloadProcessor);
        }
    }
}
