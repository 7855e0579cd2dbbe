/*
 * Runs one received SMTP message through the configured filter circuit and returns the SMTP
 * response code. invoke parses MIME headers from the stream and wraps the rest as the body. It
 * fills a Message with recipients, originator and a default code of 250, then processes it with
 * the interface's circuit and fault handler.
 */
package com.fenlefen.dwe.smtp;

import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;

import java.io.IOException;
import java.io.InputStream;

public final class SMTPTransaction {
    @SuppressWarnings("unused")
	private final long cookie;

    private final static Object SMTP_RESPONSE_CODE_ACTION_COMPLETED = 250;

    private SMTPTransaction(long cookie) {
        this.cookie = cookie;
    }

    private native Iterable<String> getRecipients();
    private native String getOriginator();

    public int invoke(SMTPInterface intf, InputStream content) throws IOException {
        HeaderSet headers = new HeaderSet();
        // Headers must be parsed first, so the stream is positioned at the body when the content
        // source wraps it.
        headers.parseMIME(content);
        ContentType ct = (ContentType) headers.getParsed(ContentType.PARSER);
        Body body = Body.create(headers, ct, new InputStreamContentSource(content));
        Message m = new Message(null, this);
        m.put("monitoring.enabled", GlobalMetricsMonitorWrapper.isMonitoringEnabled());
        m.put("content.body", body);
        m.put("to", this.getRecipients());
        m.put("from", this.getOriginator());
        m.put("smtp.response_code", SMTP_RESPONSE_CODE_ACTION_COMPLETED);
        m.put("message.protocol.type", "smtp");
        try {
            InvocationEngine.processMessage(new InvocationContext(this, intf.lastChanceHandler, intf.topCircuit), m);
        } finally {
            m.complete();
        }
        // A filter can replace smtp.response_code, but the value must stay an Integer for this
        // cast.
        return ((Integer)m.get("smtp.response_code")).intValue();
    }
}
