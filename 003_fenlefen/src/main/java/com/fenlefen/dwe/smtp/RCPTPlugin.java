/*
 * Lets a circuit inspect or rewrite each RCPT TO recipient of an SMTP transaction. Each call takes
 * the newest recipient from the dialog and puts it into a message with monitoring and source
 * attributes. It then runs the configured circuit and hands the resulting smtp.rcpt.to value back
 * through setRecipient. The configured to-address is used only in trace output here.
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

import java.util.ArrayList;

public class RCPTPlugin extends com.fenlefen.dwe.NativeModule 
{
	private Circuit topCircuit  = null;
	private String toAddress = null;

	public RCPTPlugin() 
	{
	}

	public void configure (SolutionPack pack, com.fenlefen.es.Entity obj) throws com.fenlefen.es.EntityStoreException 
	{
		super.configure (pack, obj);
		ESPK circuitPK = obj.getReferenceValue("filterCircuit");
		toAddress = obj.getStringValue ("toAddress");

		if (circuitPK == null || circuitPK.equals (EntityStore.ES_NULL_PK))
			Trace.fatal ("RCPTPlugin Misconfiguration: - There is no circuit associated with the address: "+toAddress);
		else 
		{
			topCircuit = pack.cache.getCircuit (circuitPK);
			Trace.debug ("Found the circuit for the address "+toAddress);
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
		Message m = new Message(null,this);

		try 
		{
			addMessageAttributes (m, protocol, transaction);

			if (topCircuit != null)
			{
				InvocationEngine.processMessage (topCircuit,m, null, this);
				// The circuit's value for this key, changed or not, is handed back as the
				// recipient after processing.
				transaction.setRecipient (m.get ("smtp.rcpt.to").toString());
			}
		} 
		finally 
		{
			m.complete();
		}       
	}

	public void addMessageAttributes (Message m, SMTPProtocol protocol, SMTPDialog txn) 
	{
		// the recipient being handled is the last one added to the dialog
		ArrayList<String> r = txn.getRecipients();
		// With three recipients the index is 2, the third entry; an empty list makes the index -1,
		// and get throws IndexOutOfBoundsException.
		String address = r.get (r.size()-1);
		m.put ("smtp.rcpt.to",address);
		// Monitoring is on only when it is enabled globally and this protocol instance also asks
		// for it.
		m.put ("monitoring.enabled",new Boolean (GlobalMetricsMonitorWrapper.isMonitoringEnabled()) && protocol.shouldMonitor());
		m.put ("message.source",txn.getSMTPInboundPort());
		m.put ("message.protocol.type", "smtp-"+txn.getSMTPInboundProtocolType().toLowerCase());
	}

}
