/*
 * Lets a circuit decide the domain and greeting used for an SMTP HELO exchange. The configured
 * greeting template is kept as a selector. Each call puts the client's domain and the template's
 * literal text into a message and runs the circuit. It then writes the resulting domain back to
 * the dialog and evaluates the resulting greeting template against the processed message.
 */
package com.fenlefen.dwe.smtp;

import com.fenlefen.circuit.Circuit;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.common.util.MissingPropertyException;
import com.fenlefen.el.SelectorString;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.system.Disposer;
import com.fenlefen.trace.Trace;

public class HELOPlugin extends com.fenlefen.dwe.NativeModule 
{
	private Circuit topCircuit  = null;
	private SelectorString greeting = null;

	public HELOPlugin () 
	{
	}

	public void configure (SolutionPack pack, com.fenlefen.es.Entity obj) throws com.fenlefen.es.EntityStoreException 
	{
		super.configure(pack, obj);
		ESPK circuitPK = obj.getReferenceValue("filterCircuit");
		// Built once per configure; each call uses only its literal text, as the starting greeting
		// the circuit can rewrite.
		greeting = new SelectorString (obj.getStringValue ("greeting"),String.class);

		if (circuitPK == null || circuitPK.equals (EntityStore.ES_NULL_PK))
			Trace.fatal ("HELOPlugin Misconfiguration: - There is no associated circuit");
		else 
		{
			topCircuit = pack.cache.getCircuit (circuitPK);
			Trace.debug ("Found the circuit");
		}
	}

	public void unload() 
	{
		super.unload();
	}

	public void invoke (SMTPProtocol protocol, SMTPDialog transaction) throws java.io.IOException, MissingPropertyException 
	{
		// The disposer scope spans the whole call and is popped even when substitution fails.
		Disposer.pushForThread();
		
		try 
		{
			invokeDispose (protocol, transaction);
		} 
		finally 
		{
			Disposer.popForThread().disposeAll();
		}
	}

	public void invokeDispose (SMTPProtocol protocol, SMTPDialog transaction) throws java.io.IOException, MissingPropertyException  
	{
		Message m = new Message (null, this);

		try 
		{
			addMessageAttributes (m, protocol, transaction);

			if (topCircuit != null)
			{
				InvocationEngine.processMessage (topCircuit,m, null, this);
				transaction.setDomain     (m.get ("smtp.helo.domain").toString());
				// The greeting is parsed again from the message because the circuit may have
				// replaced the template; substitution then runs against the message after
				// processing.
				SelectorString<String> s = new SelectorString (m.get ("smtp.helo.greeting").toString(), String.class);
				transaction.setGreeting   (s.substitute (m));
			}
		} 
		finally 
		{
			m.complete();
		}       
	}

	public void addMessageAttributes (Message m, SMTPProtocol protocol, SMTPDialog txn) 
	{
		m.put ("smtp.helo.domain",txn.getDomain());
		m.put ("smtp.helo.greeting",greeting.getLiteral());
		m.put ("monitoring.enabled",new Boolean (GlobalMetricsMonitorWrapper.isMonitoringEnabled()) && protocol.shouldMonitor());
		m.put ("message.source",txn.getSMTPInboundPort());
		m.put ("message.protocol.type", "smtp-"+txn.getSMTPInboundProtocolType().toLowerCase());		
	}

}
