/*
 * Passes SMTP AUTH credentials through a configured circuit. configure resolves the circuit once.
 * Each invoke opens a disposer scope on the thread and builds a message holding the username,
 * password, monitoring flag, inbound port and protocol type. It then runs the circuit on that
 * message if one is configured.
 */
package com.fenlefen.dwe.smtp;

import com.fenlefen.circuit.Circuit;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.system.Disposer;
import com.fenlefen.trace.Trace;

public class AUTHPlugin extends com.fenlefen.dwe.NativeModule 
{
	private Circuit topCircuit  = null;

	public AUTHPlugin() 
	{
	}

	public void configure(SolutionPack pack, com.fenlefen.es.Entity obj) throws com.fenlefen.es.EntityStoreException 
	{
		super.configure(pack, obj);
		ESPK circuitPK = obj.getReferenceValue("filterCircuit");

		// A missing or null-key reference is only traced; topCircuit keeps its current value, null
		// on first configure, and invokeDispose then skips the circuit.
		if (circuitPK == null || circuitPK.equals (EntityStore.ES_NULL_PK))
			Trace.fatal ("AUTHPlugin Misconfiguration: - No circuit available");
		else 
		{
			topCircuit = pack.cache.getCircuit (circuitPK);
			Trace.debug ("Found circuit");
		}
	}

	public void unload() 
	{
		super.unload();
	}

	public void invoke (SMTPProtocol protocol, SMTPDialog transaction) throws java.io.IOException 
	{
		Disposer.pushForThread();
		try {
			invokeDispose (protocol, transaction);
		} 
		finally 
		{
			// Pops in finally so the disposer scope pushed above is cleared even when the circuit
			// throws.
			Disposer.popForThread().disposeAll();
		}
	}

	public void invokeDispose (SMTPProtocol protocol, SMTPDialog transaction) throws java.io.IOException 
	{
		Message m = new Message (null, this);

		try 
		{
			addMessageAttributes (m, protocol, transaction);

			if (topCircuit != null)
				InvocationEngine.processMessage (topCircuit,m, null, this);
		} 
		finally 
		{
			m.complete();
		}       
	}

	public void addMessageAttributes (Message m, SMTPProtocol protocol, SMTPDialog txn) 
	{
		m.put ("authentication.subject.id",txn.getAuthUsername());
		m.put ("authentication.subject.password",txn.getAuthPassword()); 
		m.put ("monitoring.enabled",new Boolean (GlobalMetricsMonitorWrapper.isMonitoringEnabled()) && protocol.shouldMonitor());
		m.put ("message.source",txn.getSMTPInboundPort());
		// For example, a protocol type of ESMTP gives smtp-esmtp.
		m.put ("message.protocol.type", "smtp-"+txn.getSMTPInboundProtocolType().toLowerCase());
	}

}
