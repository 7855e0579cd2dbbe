/*
 * Runs a configured circuit on the MAIL FROM step of an SMTP dialog and writes the sender address
 * that the circuit leaves back to the dialog. Each invoke brackets the work with a per-thread
 * disposer. The message carries the credentials, the HELO domain, the sender and the connection
 * details.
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

public class MAILPlugin extends NativeModule 
{
	private Circuit topCircuit = null;
    private String fromAddress = null;
	
    public MAILPlugin() 
    {
    }

    @Override
    public void configure(ConfigContext pack, Entity obj)
    	throws EntityStoreException 
    {
		super.configure(pack,obj);
		
      	ESPK circuitPK = obj.getReferenceValue("filterCircuit");
        // Used only in the log entries below.
        fromAddress = obj.getStringValue("fromAddress");
		
      	if (circuitPK != null && !circuitPK.equals(EntityStore.ES_NULL_PK))
      	{
      		topCircuit = pack.getCircuit(circuitPK);
      		Trace.debug("Found the circuit for the address "+fromAddress);
      	}
      	else
      	{
      		// A missing circuit is logged but does not fail configuration; invocations then leave
      		// the sender unchanged.
      		Trace.fatal("MAILPlugin Misconfiguration: - There is no circuit associated with the address: " + fromAddress);
      	}
    }

    @Override
    public void unload() 
    {

        super.unload();
    }

    public void invoke(SMTPProtocol protocol, SMTPDialog transaction) throws IOException 
    {
    	Disposer.pushForThread( );
    	try
    	{
            invokeDispose(protocol,transaction);
    	}
		finally
		{
		    // Pops the disposer pushed above even if invokeDispose throws.
		    Disposer.popForThread( ).disposeAll( );
		}

    }

    public void invokeDispose(SMTPProtocol protocol, SMTPDialog transaction) throws IOException 
    {
	    Message m = new Message(null, this);
    	try
    	{
	        addMessageAttributes(m,protocol,transaction);
	        if (topCircuit != null) ///Invoke circuit if associated
	        {
			    InvocationEngine.processMessage(new InvocationContext(this, null, topCircuit), m);
	    		// The circuit may rewrite smtp.mail.from, and its final value replaces the
	    		// dialog's sender.
	    		transaction.setMailFrom(m.get("smtp.mail.from").toString());
	        }

	    	
    	}
    	finally
    	{
	        m.complete( );
    	}
    }

    public void addMessageAttributes(Message m, SMTPProtocol protocol, SMTPDialog txn)
    {
        m.put("authentication.subject.id", txn.getAuthUsername());
        m.put("authentication.subject.password", txn.getAuthPassword());
        
        m.put("smtp.helo.domain", txn.getDomain());
        m.put("smtp.mail.from", txn.getMailFrom());
        
        
        m.put("monitoring.enabled",new Boolean(GlobalMetricsMonitorWrapper.isMonitoringEnabled()));

    	m.put("message.source", txn.getSMTPInboundPort());
	    // Same protocol label as the other SMTP plugins build; for example, a native type "Plain"
	    // gives "smtp-plain".
	    m.put("message.protocol.type","smtp-"+txn.getSMTPInboundProtocolType().toLowerCase());
    }
    

}
