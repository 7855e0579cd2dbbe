/*
 * Lets a circuit inspect or rewrite the MAIL FROM sender of an SMTP transaction. configure
 * resolves the circuit and reads a configured from-address, which this class uses only in trace
 * output. Each call puts the dialog's sender into a message, runs the circuit and stores the
 * message's smtp.mail.from value back as the sender.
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

public class MAILPlugin extends com.fenlefen.dwe.NativeModule 
{
	private Circuit topCircuit  = null;
	private String fromAddress = null;

	public MAILPlugin() 
	{
	}

	public void configure (SolutionPack pack, com.fenlefen.es.Entity obj) throws com.fenlefen.es.EntityStoreException 
	{
		super.configure(pack, obj);
		ESPK circuitPK = obj.getReferenceValue("filterCircuit");
		fromAddress = obj.getStringValue ("fromAddress");

		// With no usable circuit reference the error is only traced and topCircuit keeps its prior
		// value; while that is null, calls leave the sender unchanged.
		if (circuitPK == null || circuitPK.equals (EntityStore.ES_NULL_PK))
			Trace.fatal ("MAILPlugin Misconfiguration: - There is no circuit associated with the address: "+fromAddress);
		else 
		{
			topCircuit = pack.cache.getCircuit (circuitPK);
			Trace.debug ("Found the circuit for the address "+fromAddress);
		}
	}

	public void unload() 
	{
		super.unload();
	}

	public void invoke (SMTPProtocol protocol, SMTPDialog transaction) throws java.io.IOException 
	{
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

	public void invokeDispose (SMTPProtocol protocol, SMTPDialog transaction) throws java.io.IOException 
	{
		Message m = new Message (null, this);

		try 
		{
			addMessageAttributes (m, protocol, transaction);

			if (topCircuit != null)
			{
				InvocationEngine.processMessage (topCircuit, m, null, this);
				// Runs only after the circuit, so whatever value the circuit left under this key
				// becomes the dialog's sender.
				transaction.setMailFrom (m.get ("smtp.mail.from").toString());
			}
		} 
		finally 
		{
			m.complete();
		}       
	}

	public void addMessageAttributes (Message m, SMTPProtocol protocol, SMTPDialog txn) 
	{
		m.put ("smtp.mail.from",txn.getMailFrom());
		m.put ("monitoring.enabled",new Boolean (GlobalMetricsMonitorWrapper.isMonitoringEnabled()) && protocol.shouldMonitor());
		m.put ("message.source",txn.getSMTPInboundPort());
		m.put ("message.protocol.type", "smtp-"+txn.getSMTPInboundProtocolType().toLowerCase());		
	}

}
