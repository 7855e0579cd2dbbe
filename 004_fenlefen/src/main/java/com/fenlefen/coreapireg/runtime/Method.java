/*
 * Hands HTTP transactions to a CoreApiBroker obtained through native code, or uses the default
 * HTTPPlugin handling when that lookup throws NullPointerException. Its own processRequest only
 * runs the last-chance handler inside an error shunt context.
 */
package com.fenlefen.coreapireg.runtime;

import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.coreapireg.runtime.broker.ApiShunt;
import com.fenlefen.coreapireg.runtime.broker.ApiShuntContext;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.http.HTTPPlugin;
import com.fenlefen.dwe.http.HTTPProtocol;
import com.fenlefen.dwe.http.ServerTransaction;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.util.Map;

public class Method extends HTTPPlugin
{
    static {
        System.loadLibrary("HTTP");
    }
    
    /**
     * Implemented natively, in the HTTP library loaded above.
     */
    private native CoreApiBroker getDelegateN();
    
    @Override
    public void invokeDispose(HTTPProtocol protocol, HTTPProtocol handler, ServerTransaction txn, CorrelationID id, Map<String, Object> loopbackMessage) throws IOException {
        CoreApiBroker broker;
        
        try {
            // If the native lookup throws NullPointerException, the error is logged and the
            // inherited invokeDispose handles the transaction.
            broker = getDelegateN();
        }
        catch (NullPointerException e) {
            Trace.error("Failed delegate invocation", e);
            super.invokeDispose(protocol, handler, txn, id, loopbackMessage);
            return;
        }       
        
        Trace.debug("Invoke broker at " + broker.getUriprefix());
        broker.invokeDispose(protocol, handler, txn, id, loopbackMessage); 
    }
    
    @Override
    protected void processRequest(Message m, MessageProcessor lastChanceHandler) {
        // No method lookup happens here: every message goes through an ApiShuntContext with reason
        // error and no service context.
        InvocationEngine.processMessage(new ApiShuntContext(this, null, ApiShunt.error, lastChanceHandler), m);
    }

}
