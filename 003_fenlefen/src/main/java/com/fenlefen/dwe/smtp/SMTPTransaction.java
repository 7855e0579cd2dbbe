/*
 * Runs one received SMTP message through a circuit and returns the SMTP response code. It parses
 * the MIME headers and body from the stream. It then fills a Message with the body, recipients,
 * originator, protocol type and a default code of 250. The message is processed on the interface's
 * top circuit and completed afterwards.
 */
package com.fenlefen.dwe.smtp;

import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;

import java.io.IOException;
import java.io.InputStream;

public class SMTPTransaction
{
	private long cookie;
	
	private SMTPTransaction(long cookie)
	{
		this.cookie = cookie;
	}
	
	private native Iterable<String> getRecipients();
	
	private native String getOriginator();
	
	public int invoke(SMTPInterface iface,InputStream message) throws IOException
	{
		HeaderSet headers = new HeaderSet();
		// Headers are read from the stream first, so the body content source built next continues
		// from where header parsing stopped.
		headers.parseMIME(message);
		ContentType ct = (ContentType)headers.getParsed(ContentType.parser);
		Body body = Body.create(headers,ct,new InputStreamContentSource(message));
		
		Message m = new Message(null,this);
		m.put("monitoring.enabled",new Boolean(GlobalMetricsMonitorWrapper.isMonitoringEnabled()));
		m.put("content.body",body);
		
		m.put("to",getRecipients());
		m.put("from",getOriginator());

		// The circuit may overwrite this entry, and the returned code is whatever is stored under
		// this key after processing.
		m.put("smtp.response_code",250);		// everything went well
		
		m.put("message.protocol.type","smtp");
		
		try
		{
			InvocationEngine.processMessage(iface.topCircuit,m,iface.lastChanceHandler,this);
		}
		finally
		{
			// complete runs even when processing throws; the exception then propagates and no code
			// is returned.
			m.complete();
		}
		return (Integer)m.get("smtp.response_code");
	}
}
