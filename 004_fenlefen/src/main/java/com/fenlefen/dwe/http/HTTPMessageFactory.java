/*
 * Builds an HTTPMessage for a servlet request from the protocol, server transaction and
 * correlation ID stored as request attributes under dwe.servlet keys. If a loopback message is
 * present, it is copied onto the message. The traffic monitor listener is registered on each
 * message the factory creates.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.circuit.Message;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.TrafficMonitorMessageListener;

import javax.servlet.http.HttpServletRequest;

public class HTTPMessageFactory {
    public HTTPMessage createMessage(HttpServletRequest servletRequest) {
        // A missing attribute yields null here, while an attribute of the wrong type makes the
        // cast throw ClassCastException.
        HTTPProtocol protocol=(HTTPProtocol)servletRequest.getAttribute("dwe.servlet.protocol");
        ServerTransaction txn=(ServerTransaction)servletRequest.getAttribute("dwe.servlet.transaction");
        CorrelationID corr_id=(CorrelationID)servletRequest.getAttribute("dwe.servlet.correlation.id");                    
        HTTPMessage result=new HTTPMessage(null,protocol,txn,corr_id,this,null);
        Message loopbackMsg=(Message)servletRequest.getAttribute("dwe.servlet.loopback.message");
        // The loopback key is set only when the attribute exists, so messages for ordinary
        // requests carry no such entry.
        if (null!=loopbackMsg)
            result.put("dwe.protocol.loopback.message",loopbackMsg);
        result.addMessageListener(TrafficMonitorMessageListener.instance()); 
        return result;
    }
}
