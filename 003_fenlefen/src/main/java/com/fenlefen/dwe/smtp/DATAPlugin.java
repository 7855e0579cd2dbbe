/*
 * Runs the DATA section of an SMTP transaction through a circuit and writes the result to a
 * destination stream. addMessageAttributes parses the mail headers from the dialog's data, wraps
 * the remaining bytes as the message body and parks the parsed headers in a thread-local.
 * invokeDispose runs the circuit, merges the processed body's headers into those original headers,
 * then writes headers, a blank line and the body. Nothing is written when no circuit is
 * configured.
 */
package com.fenlefen.dwe.smtp;

import com.fenlefen.circuit.Circuit;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.dwe.ContentSource;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.system.Disposer;
import com.fenlefen.trace.Trace;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

public class DATAPlugin extends com.fenlefen.dwe.NativeModule 
{
	private Circuit topCircuit  = null;
	/**
	 * Set on every call by addMessageAttributes; invokeDispose reads the calling thread's copy
	 * once the circuit has run.
	 */
	private final ThreadLocal<HeaderSet> currentHeaders = new ThreadLocal<HeaderSet>();

	public DATAPlugin () {
	}

	public void configure (SolutionPack pack, com.fenlefen.es.Entity obj) throws com.fenlefen.es.EntityStoreException 
	{
		super.configure(pack, obj);
		ESPK circuitPK = obj.getReferenceValue("filterCircuit");

		if (circuitPK == null || circuitPK.equals (EntityStore.ES_NULL_PK))
			Trace.fatal ("DATAPlugin Misconfiguration: - No circuit available");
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

	public void invoke (SMTPProtocol protocol, SMTPDialog transaction, OutputStream destination) throws java.io.IOException 
	{
		Disposer.pushForThread();
		
		try 
		{
			invokeDispose (protocol, transaction, destination);
		} 
		finally 
		{
			Disposer.popForThread().disposeAll();
		}
	}

	public void invokeDispose (SMTPProtocol protocol, SMTPDialog transaction,OutputStream destination) throws java.io.IOException 
	{
		Message m = new Message (null, this);

		try 
		{
			addMessageAttributes (m, protocol, transaction);
			HeaderSet headers = currentHeaders.get();

			if (topCircuit != null)
			{
				InvocationEngine.processMessage (topCircuit, m, null, this);

				// merge the headers of the processed body into the original mail headers
				Body b = (Body) m.get ("content.body");
				HeaderSet bodyHeaders = b.getHeaders();
				Iterator<String> names = bodyHeaders.getHeaderNames();

				while (names.hasNext ()) 
				{
					String name = names.next ();
					// Each body header is set on the original set by name, so the circuit's value
					// wins for names both share, while headers only in the original remain.
					headers.setHeaderEntry (name,bodyHeaders.getHeaderEntry(name));
				}
				headers.write (destination,0);

				// The empty line after the header block separates headers from body in the mail
				// format.
				byte [] crlf = "\r\n".getBytes();
				destination.write(crlf);

				b.write (destination,0);
			}
		} 
		finally {
			// Clears the thread's headers so a reused thread never sees a previous message's set.
			currentHeaders.remove();
			m.complete();
		}       
	}

	public void addMessageAttributes (Message m, SMTPProtocol protocol, SMTPDialog txn) throws java.io.IOException 
	{
		ContentSource mailData = txn.getMailData();
		InputStream is = mailData.getInputStream();

		HeaderSet headers = new HeaderSet();
		// Stored before parsing, so the finally in invokeDispose still removes it when parseMIME
		// throws.
		currentHeaders.set(headers);
		headers.parseMIME (is);

	    // Reads the same stream that parseMIME left positioned after the headers, so the body
	    // source holds only the body bytes.
	    ContentSource bodyData = new InputStreamContentSource(is);
	    ContentType ct = (ContentType) headers.getParsed (ContentType.parser);
	    Body requestBody = mailData != null ? Body.create (headers, ct, bodyData) : null;

	    m.put ("content.body", requestBody);
	    m.put ("monitoring.enabled",new Boolean (GlobalMetricsMonitorWrapper.isMonitoringEnabled()) && protocol.shouldMonitor());
		m.put ("message.source",txn.getSMTPInboundPort());
		m.put ("message.protocol.type", "smtp-"+txn.getSMTPInboundProtocolType().toLowerCase());
	}

}
