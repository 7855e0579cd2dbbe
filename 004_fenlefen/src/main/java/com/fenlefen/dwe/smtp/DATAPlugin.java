/*
 * Passes each received SMTP message through a configured circuit and writes the result to an
 * output stream. configure resolves the circuit from the filterCircuit reference. invoke wraps
 * invokeDispose in a per-thread disposal scope. invokeDispose builds a Message through
 * addMessageAttributes, runs it through the circuit, and writes the merged headers, a blank line
 * and the body to the destination. When no circuit is configured, the message is still built, but
 * nothing is written.
 */
package com.fenlefen.dwe.smtp;

import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.dwe.ContentSource;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.dwe.NativeModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

@SuppressWarnings({ "serial" })
public class DATAPlugin extends NativeModule {
	private Circuit topCircuit = null;
	
	/**
	 * Read the configuration settings for the SMTP Listener and use
	 * them to initialize the listener
	 * 
	 * @throws EntityStoreException if a configuration error occurs
	 */
	@Override
	public void configure(ConfigContext pack, Entity obj) throws EntityStoreException {
		// Base configuration runs first, before the circuit reference is read.
		super.configure(pack, obj);
		
		ESPK circuitPK = obj.getReferenceValue("filterCircuit");
		// A null or ES_NULL_PK reference is only logged, not thrown, so topCircuit stays null.
		if (circuitPK == null || circuitPK.equals(EntityStore.ES_NULL_PK)) {
			Trace.fatal("DATAPlugin Misconfiguration: - No circuit available"); 
		} else {
			topCircuit = pack.getCircuit(circuitPK);
			Trace.debug("Found circuit");
		}
	}
	
	@Override
	public void unload() {
		super.unload();
	}
	
	public void invoke(SMTPProtocol protocol, 
					   SMTPDialog transaction,
					   OutputStream destination) throws IOException {
		// catch any resources opened by the Plugin using a sub-disposal scope.
		Disposer.pushForThread();
		// The scope pushed above is popped in finally, so resources opened during processing are
		// disposed even when an IOException escapes.
		try {
			invokeDispose(protocol, transaction, destination);
		} finally {
			Disposer.popForThread().disposeAll();
		}
	}
	
	public void invokeDispose(SMTPProtocol protocol, 
			   				  SMTPDialog transaction,
			   				  OutputStream destination) throws IOException {
		Message m = new Message(null, this);
		
		try {
			
			//
			//  add the SMTP message attributes to the message, then send it down the circuit
			//
			addMessageAttributes(m, protocol, transaction);
		
			if (topCircuit != null) {
				// Takes the header set of the body as it was before the circuit ran. The circuit
				// may replace content.body, so afterwards each header of the resulting body is
				// copied onto this original set. Headers with the same name are overwritten, and
				// original headers the new body lacks are kept.
				HeaderSet headers = ((Body) m.get("content.body")).getHeaders();
				InvocationEngine.processMessage(new InvocationContext(this, null, topCircuit), m);
				
				Body b = (Body) m.get("content.body");
				HeaderSet hs = b.getHeaders();
				Iterator<String> names = hs.getHeaderNames();
				while (names.hasNext()) {
					String name = names.next();
					headers.setHeaderEntry(name, hs.getHeaderEntry(name));
				}
				headers.write(destination, 0);
				// CRLF marks the end of the header block before the body bytes, as MIME framing
				// requires.
				destination.write("\r\n".getBytes("ISO-8859-1"));
				b.write(destination, 0);
			}
		} catch (Exception e) {
			Trace.error(e);
			// An IOException is rethrown as is; any other exception is wrapped so callers only
			// deal with IOException.
			throw (e instanceof IOException) ? (IOException) e : new IOException(e);
		} finally {
			// The message is completed whether the circuit succeeds, fails, or is skipped.
			m.complete();
		}
	}

	/**
	 * Write the SMTP protocol stream to a message
	 * 
	 * @param m the message to write to
	 * @param txn the current transaction
	 * @throws IOException
	 */
	public void addMessageAttributes(Message m, SMTPProtocol protocol, SMTPDialog txn) throws IOException {
		// Authentication credentials from the SMTP dialog are placed on the message for the
		// circuit's filters to use.
		m.put("authentication.subject.id", txn.getAuthUsername());
		m.put("authentication.subject.password", txn.getAuthPassword());
		
		ContentSource mailData = txn.getMailData();
		InputStream is = mailData.getInputStream();		
		
		HeaderSet headers = new HeaderSet();
		// Reads the header block from the mail-data stream; the same stream, now positioned past
		// the headers, then backs the body content.
		headers.parseMIME(is);
		
		ContentSource bodyData = new InputStreamContentSource(is);
		ContentType ct = (ContentType) headers.getParsed(ContentType.parser);
		Body requestBody = (mailData != null) ? Body.create(headers, ct, bodyData) : null;
		
		m.put("content.body", requestBody);
		
		m.put("smtp.helo.domain", txn.getDomain());
		m.put("smtp.mail.from", txn.getMailFrom());
		m.put("smtp.rcpt.recipients", txn.getRecipients());
		
		m.put("monitoring.enabled", new Boolean(GlobalMetricsMonitorWrapper.isMonitoringEnabled()));
		m.put("message.source", txn.getSMTPInboundPort());
		// The inbound protocol type is lowercased and prefixed, so a type of "ESMTP" becomes
		// "smtp-esmtp".
		m.put("message.protocol.type", "smtp-" + txn.getSMTPInboundProtocolType().toLowerCase());
	}
}
