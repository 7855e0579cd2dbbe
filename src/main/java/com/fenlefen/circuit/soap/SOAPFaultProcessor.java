/*
 * When a circuit aborts, invoke takes the object stored under "circuit.exception" and builds a
 * fixed soap:Server fault envelope around a reason text. It then replaces the message's response
 * status, status text and body with that envelope.
 */
package com.fenlefen.circuit.soap;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.faulthandlers.AbstractFaultProcessor;
import com.fenlefen.common.xml.XMLUtils;
import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;

import java.nio.charset.StandardCharsets;

/**
 * Fault handler that answers the message with a SOAP 1.1 fault (status 500), giving the reason
 * of the circuit's abort when there is one.
 */
public class SOAPFaultProcessor extends AbstractFaultProcessor {

    @Override
    public boolean invoke(Circuit c, Message m) {
        Object e = m.get("circuit.exception");
        // Anything other than a CircuitAbortException with a message gets the fallback text,
        // including no exception at all.
        String reason = (e instanceof CircuitAbortException && ((CircuitAbortException) e).getMessage() != null)
            ? ((CircuitAbortException) e).getMessage() : "Message was blocked";
        // The reason is escaped so that characters such as < or & in an abort message cannot break
        // the envelope's XML.
        String fault = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
            + "<faultcode>soap:Server</faultcode><faultstring>" + XMLUtils.escape(reason) + "</faultstring>"
            + "</soap:Fault></soap:Body></soap:Envelope>";
        ContentType xml = new ContentType(ContentType.Authority.MIME, "text/xml");
        // The charset parameter agrees with the XML declaration and with the UTF-8 bytes written
        // below.
        xml.put("charset", "UTF-8");
        m.put("http.response.status", 500);
        m.put("http.response.info", "Internal Server Error");
        m.put("content.body", Body.create(new HeaderSet(), xml,
            new ByteArrayContentSource(fault.getBytes(StandardCharsets.UTF_8))));
        return true;
    }
}
