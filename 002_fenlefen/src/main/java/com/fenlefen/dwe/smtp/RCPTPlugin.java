/*
 * Runs a configured circuit on each RCPT TO step of an SMTP dialog. The newest recipient is placed
 * in the message next to the full list. After the circuit runs, whatever it leaves as smtp.rcpt.to
 * is handed back to the dialog through setRecipient. Work is bracketed by a per-thread disposer,
 * and the message is completed even when the circuit throws.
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
import java.util.ArrayList;

public class RCPTPlugin extends NativeModule {
	private Circuit topCircuit = null;
    private String toAddress = null;
	
    public RCPTPlugin() 
    {
    }

    @Override
    public void configure(ConfigContext pack, Entity obj)
    	throws EntityStoreException 
    {
		super.configure(pack,obj);
		
      	ESPK circuitPK = obj.getReferenceValue("filterCircuit");
        // Used only in the log entries below.
        toAddress = obj.getStringValue("toAddress");
		
      	if (circuitPK != null && !circuitPK.equals(EntityStore.ES_NULL_PK))
      	{
      		topCircuit = pack.getCircuit(circuitPK);
      		Trace.debug("Found the circuit for the address "+toAddress);
      	}
      	else
      	{
      		// Configuration still succeeds; with topCircuit null, invocations build the message
      		// but leave the recipient unchanged.
      		Trace.fatal("RCPTPlugin Misconfiguration: - There is no circuit associated with the address: " + toAddress);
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
	    		// The circuit's value of smtp.rcpt.to, rewritten or not, is passed to the dialog.
	    		transaction.setRecipient(m.get("smtp.rcpt.to").toString());
	        }

    	}
    	finally
    	{
	        m.complete();
    	}
    }

    public void addMessageAttributes(Message m, SMTPProtocol protocol, SMTPDialog txn)
    {
        m.put("authentication.subject.id", txn.getAuthUsername());
        m.put("authentication.subject.password", txn.getAuthPassword());
        
        // Put the most recent recipient name into the message as well as
        // putting the entire list in under smtp.rcpt.recipients. 
        ArrayList<String> recipients = txn.getRecipients();
        // Requires at least one recipient: with recipients ["first", "second"], size()-1 is 1 and
        // "second" goes into smtp.rcpt.to, while an empty list makes get throw.
        String address = recipients.get(recipients.size()-1);
        m.put("smtp.rcpt.to", address);
        m.put("smtp.rcpt.recipients",recipients);
        
        
        m.put("smtp.mail.from", txn.getMailFrom());
        m.put("smtp.helo.domain", txn.getDomain());
        
        
        m.put("monitoring.enabled",new Boolean(GlobalMetricsMonitorWrapper.isMonitoringEnabled()));

    	m.put("message.source", txn.getSMTPInboundPort());
	    m.put("message.protocol.type","smtp-"+txn.getSMTPInboundProtocolType().toLowerCase());
    }

}
