/*
 * Lets a configured circuit decide the domain and greeting for an SMTP HELO exchange. The greeting
 * is configured as a '${}' template, and its raw text goes into the message together with the
 * client's domain. The circuit may change either value, and the values it leaves are written back
 * to the dialog. The greeting's expressions are substituted from the message only after the
 * circuit has run.
 */
package com.fenlefen.dwe.smtp;

import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.common.util.MissingPropertyException;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.dwe.NativeModule;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.trace.Trace;

import java.io.IOException;

public class HELOPlugin extends NativeModule 
{
    private Circuit topCircuit = null;
    
    // Attributes that can be configured with '${}' syntax
    private Selector<?> greeting = null;
    
    public HELOPlugin() 
    {
    }

    @Override
    public void configure(ConfigContext pack, Entity obj)
    	throws EntityStoreException 
    {
		super.configure(pack,obj);
		
      	ESPK circuitPK = obj.getReferenceValue("filterCircuit");
      	// Kept as a Selector that holds the configured text; getLiteral later returns that text
      	// without substitution.
      	greeting = new Selector<String>(obj.getStringValue("greeting"),String.class);
  		
      	if (circuitPK != null && !circuitPK.equals(EntityStore.ES_NULL_PK))
      	{
      		topCircuit = pack.getCircuit(circuitPK);
      		Trace.debug("Found the circuit");
      	}
      	else
      	{
      		Trace.fatal("HELOPlugin Misconfiguration: - There is no associated circuit");
      	}
    }

    @Override
    public void unload() 
    {

        super.unload();
    }
    
    public void invoke(SMTPProtocol protocol, SMTPDialog transaction)
    	throws IOException, MissingPropertyException 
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

    public void invokeDispose(SMTPProtocol protocol, SMTPDialog transaction) throws IOException, MissingPropertyException
    {
	    Message m = new Message(null, this);
    	try
    	{
	        addMessageAttributes(m,protocol,transaction);
	        // Without a circuit, the dialog's domain and greeting are left untouched.
	        if(topCircuit != null) ///Invoke circuit if associated
	        {
			    InvocationEngine.processMessage(new InvocationContext(this, null, topCircuit), m);
			    // Writes back whatever the circuit left under smtp.helo.domain, which is the
			    // client's own domain if the circuit did not change it.
			    transaction.setDomain(m.get("smtp.helo.domain").toString());
        		// A new Selector is built from the greeting now in the message, so a template
        		// changed by the circuit is what gets substituted, and it resolves against the
        		// message's current values.
        		Selector<String> s = new Selector<>(m.get("smtp.helo.greeting").toString(),String.class);
        		transaction.setGreeting(s.substitute(m));
	        }
	        

    	}
    	finally
    	{
	        m.complete();
    	}
    }

    public void addMessageAttributes(Message m, SMTPProtocol protocol, SMTPDialog txn)
    {
        m.put("smtp.helo.domain", txn.getDomain());
        m.put("smtp.helo.greeting", greeting.getLiteral());
        
        m.put("monitoring.enabled",new Boolean(GlobalMetricsMonitorWrapper.isMonitoringEnabled()));

    	m.put("message.source", txn.getSMTPInboundPort());
	    m.put("message.protocol.type","smtp-"+txn.getSMTPInboundProtocolType().toLowerCase());
    }
}
