/*
 * Passes the mail data of an SMTP DATA command through a configured circuit and writes the result
 * to a destination stream. addMessageAttributes parses the MIME headers off the mail data stream,
 * wraps the rest as the body and fills the message. invokeDispose then runs the circuit, merges
 * the body's headers into the parsed ones and writes the headers, a blank line and the body. The
 * parsed headers pass through the shared headers field, so setting and reading that field happen
 * under the instance lock.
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
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

public class DATAPlugin extends NativeModule 
{
    private Circuit topCircuit = null;
    /**
     * Replaced on every addMessageAttributes call and read back right after that call to build
     * the output headers.
     */
    private HeaderSet headers = null; 
    
    public DATAPlugin() 
    {
    }

    @Override
    public void configure(ConfigContext pack, Entity obj)
    	throws EntityStoreException 
    {
		super.configure(pack,obj);
      	ESPK circuitPK = obj.getReferenceValue("filterCircuit");
      	// Without a valid circuit reference configuration still succeeds, but topCircuit stays
      	// null and invocations write nothing to the destination.
      	if (circuitPK != null && !circuitPK.equals(EntityStore.ES_NULL_PK))
      	{
      		topCircuit = pack.getCircuit(circuitPK);
      		Trace.debug("Found circuit");
      	}
      	else
      	{
      		Trace.fatal("DATAPlugin Misconfiguration: - No circuit available");
      	}
    }

    @Override
    public void unload() 
    {

        super.unload();
    }
 
    /**
     * Called when the mail data of a DATA command is received. The data is pulled out
     * of the dialog, placed into the message and passed to the circuit; the resulting
     * headers and body are written to the destination.
     */
    public void invoke(SMTPProtocol protocol, SMTPDialog transaction, OutputStream destination)
    	throws IOException 
    {
    	Disposer.pushForThread();
        try{
            invokeDispose(protocol, transaction, destination);
        }
		finally
		{
		    Disposer.popForThread().disposeAll();	        
		}

    }

    public void invokeDispose(SMTPProtocol protocol, SMTPDialog transaction, OutputStream destination) throws IOException 
    {
	    Message m = new Message(null, this);
    	try
    	{
	        HeaderSet originalHeaders;
	        // Without the lock, two concurrent invocations could overwrite headers between the
	        // call and the read, and one request would write another's headers.
	        synchronized (this)
	        {
	            addMessageAttributes(m,protocol,transaction);
	            originalHeaders = headers;
	        }
	        if(topCircuit != null) ///Invoke circuit if associated
	        {
			    InvocationEngine.processMessage(new InvocationContext(this, null, topCircuit), m);
			    
				// Takes the body as the circuit left it.
				Body b = (Body) m.get("content.body");
				HeaderSet bodyHeaders = b.getHeaders();
			    Iterator<String> names = bodyHeaders.getHeaderNames();
			    while (names.hasNext())
			    {
			    	String name = names.next();
			    	// Body header entries are set on the parsed headers by name, so parsed headers
			    	// that the body does not carry keep their values.
			    	originalHeaders.setHeaderEntry(name, bodyHeaders.getHeaderEntry(name));
			    }
			    originalHeaders.write(destination, 0);
    			// The CRLF line separates the header block from the body.
    			destination.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
			    
			    b.write(destination, 0);
	        }
    	}
    	catch (Exception e)
    	{
    		// Errors are logged and rethrown, so invoke does not return normally when the
    		// destination may hold partial output.
    		Trace.error(e);
    		throw (e instanceof IOException) ? (IOException) e : new IOException(e);
    	}
    	finally
    	{
	        // Completed even when the error above is rethrown.
	        m.complete();
    	}
    }

    public void addMessageAttributes(Message m, SMTPProtocol protocol, SMTPDialog txn) throws IOException
    {
        m.put("authentication.subject.id", txn.getAuthUsername());
        m.put("authentication.subject.password", txn.getAuthPassword());

        ContentSource mailData = txn.getMailData();
        InputStream is = mailData.getInputStream();
        headers = new HeaderSet();
        // The same stream is wrapped as the body source below, after parseMIME has read the header
        // block from it.
        headers.parseMIME(is);
        
        ContentSource bodyData = new InputStreamContentSource(is);
        // The parsed Content-Type header decides how Body.create interprets the body source.
        ContentType ct = (ContentType) headers.getParsed(ContentType.PARSER);
        Body requestBody = (mailData != null) ? Body.create(headers, ct, bodyData) : null;

    	m.put("content.body",  requestBody);
        
        m.put("smtp.helo.domain", txn.getDomain());
        m.put("smtp.mail.from", txn.getMailFrom());
        m.put("smtp.rcpt.recipients", txn.getRecipients());
        
        
        m.put("monitoring.enabled",new Boolean(GlobalMetricsMonitorWrapper.isMonitoringEnabled()));

    	m.put("message.source", txn.getSMTPInboundPort());
	    m.put("message.protocol.type","smtp-"+txn.getSMTPInboundProtocolType().toLowerCase());
    }
}
