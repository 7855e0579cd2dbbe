/*
 * Hands an SMTP AUTH exchange to a configured circuit. configure resolves the circuit once. Each
 * invoke wraps the work in a per-thread disposer, fills a fresh message with the credentials and
 * connection details, runs the circuit and completes the message. Nothing from the message is
 * written back to the dialog.
 */
package com.fenlefen.dwe.smtp;

import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.dwe.NativeModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.trace.Trace;

import java.io.IOException;

public class AUTHPlugin extends NativeModule 
{
    private Circuit topCircuit = null;
    
    public AUTHPlugin() 
    {
    }

    @Override
    public void configure(ConfigContext pack, Entity obj)
    	throws EntityStoreException 
    {
		super.configure(pack,obj);
      	ESPK circuitPK = obj.getReferenceValue("filterCircuit");
      	// A missing or null reference is only logged as fatal: configuration succeeds, topCircuit
      	// stays null and later invocations run no circuit.
      	if (circuitPK != null && !circuitPK.equals(EntityStore.ES_NULL_PK))
      	{
      		topCircuit = pack.getCircuit(circuitPK);
      		Trace.debug("Found circuit");
      	}
      	else
      	{
      		Trace.fatal("AUTHPlugin Misconfiguration: - No circuit available");
      	}
    }

    @Override
    public void unload() 
    {
        super.unload();        
    }
    
    /**
     * Called when an AUTH command is received. The data around this AUTH command
     * is pulled out of the dialog, placed into the message and passed to the circuit.
     */
    public void invoke(SMTPProtocol protocol, SMTPDialog transaction)
    	throws IOException 
    {
    	Disposer.pushForThread( );
    	try
    	{
            invokeDispose(protocol,transaction);
    	}
		finally
		{
		    // Pops the disposer pushed above even if invokeDispose throws, releasing everything
		    // registered during the run.
		    Disposer.popForThread( ).disposeAll( );	        
		}
    }

    public void invokeDispose(SMTPProtocol protocol, SMTPDialog transaction) throws IOException 
    {
	    Message m = new Message(null, this);
    	try
    	{
	        addMessageAttributes(m,protocol,transaction);
	        if(topCircuit != null) ///Invoke circuit if associated
	        {
			    InvocationEngine.processMessage(new InvocationContext(this, null, topCircuit), m);
	        }
    	}
    	finally
    	{
	        // Completes the message whether the circuit ran, was skipped or threw.
	        m.complete( );
    	}
    }

    public void addMessageAttributes(Message m, SMTPProtocol protocol, SMTPDialog txn)
    {
        m.put("authentication.subject.id", txn.getAuthUsername());
        m.put("authentication.subject.password", txn.getAuthPassword());
        
        m.put("monitoring.enabled",new Boolean(GlobalMetricsMonitorWrapper.isMonitoringEnabled()));

    	m.put("message.source", txn.getSMTPInboundPort());
	    // The native protocol type is lower-cased and prefixed, so a value of "Plain" becomes
	    // "smtp-plain".
	    m.put("message.protocol.type","smtp-"+txn.getSMTPInboundProtocolType().toLowerCase());
    }
}
