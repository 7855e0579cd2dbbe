/*
 * Runs each incoming HTTP server transaction through a configured chain of policy circuits and
 * then writes the resulting response back on that transaction. Loading the class loads the native
 * HTTP library, fills a table of status-code reason phrases, and registers generators that compute
 * HTTP message properties from the message's transaction on demand. configure must run before
 * invoke, because it reads the path prefix and log masks and builds the chain processor that
 * invoke depends on. invoke opens a per-thread disposer scope around invokeDispose, which builds
 * the message, runs the chain, sends the status, text, headers and body the chain left on the
 * message, and always logs and completes the message.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.CircuitChainFilter;
import com.fenlefen.circuit.CircuitReference;
import com.fenlefen.circuit.FilterContainer;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessagePropertyGenerator;
import com.fenlefen.circuit.PayloadProcessorFactory;
import com.fenlefen.circuit.SyntheticCircuitChainProcessor;
import com.fenlefen.circuit.faulthandlers.GenericFaultProcessor;
import com.fenlefen.circuit.log.AccessLogger2;
import com.fenlefen.circuit.log.LogMessagePayloadProcessor;
import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.NativeModule;
import com.fenlefen.dwe.Service;
import com.fenlefen.dwe.TrafficMonitorMessageListener;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.http.Util;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.system.Disposer;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Hashtable;
import java.util.LinkedList;

/** Native module for HTTP */
public class HTTPPlugin extends NativeModule
{
	/**
	 * Filled once in the static block and read only by getResponseText; 401 and 403 share the same
	 * phrase.
	 */
	private final static Hashtable<Integer, String> codeToResponseText;
	
	static {
		// Loaded before anything in this class can reach native code.
		System.loadLibrary("HTTP");
		
		codeToResponseText = new Hashtable<Integer, String>();
		
		codeToResponseText.put(100, "Continue");  // 100-101 Informational.
		codeToResponseText.put(101, "Switching Protocols");
		
		codeToResponseText.put(200, "OK"); // 200-206 Successful.
		codeToResponseText.put(201, "Created");
		codeToResponseText.put(202, "Accepted");
		codeToResponseText.put(203, "Non-Authoritative Information");
		codeToResponseText.put(204, "No Content");
		codeToResponseText.put(205, "Reset Content");
		codeToResponseText.put(206, "Partial Content");
		
		codeToResponseText.put(300, "Multiple Choices"); // 300-305 Redirection.
		codeToResponseText.put(301, "Moved Permanently");
		codeToResponseText.put(302, "Moved Temporarily");
		codeToResponseText.put(303, "See Other");
		codeToResponseText.put(304, "Not Modified");
		codeToResponseText.put(305, "Use Proxy");

		codeToResponseText.put(400, "Bad Request"); // 400-415 Client Error.
		codeToResponseText.put(401, "Access denied");
		codeToResponseText.put(402, "Payment Required");
		codeToResponseText.put(403, "Access denied");  
		codeToResponseText.put(404, "Not Found");
		codeToResponseText.put(405, "Method Not Allowed");
		codeToResponseText.put(406, "Not Acceptable");
		codeToResponseText.put(407, "Proxy Authentication Required");
		codeToResponseText.put(408, "Request Time-out");
		codeToResponseText.put(409, "Conflict");
		codeToResponseText.put(410, "Gone");
		codeToResponseText.put(411, "Length Required");
		codeToResponseText.put(412, "Precondition Failed");
		codeToResponseText.put(413, "Request Entity Too Large");
		codeToResponseText.put(414, "Request URI Too Large");
		codeToResponseText.put(415, "Unsupported Media Type");
		
		codeToResponseText.put(500, "Internal Server Error"); // 500-505 Server Error.
		codeToResponseText.put(501, "Not Implemented");
		codeToResponseText.put(502, "Bad Gateway");
		codeToResponseText.put(503, "Service Unavailable");
		codeToResponseText.put(504, "Gateway Time-out");
		codeToResponseText.put(505, "HTTP Version Not Supported");
		
		// Every generator here extends HTTMessagePropertyGenerator, whose generate returns null
		// for any message that is not an HTTPMessage, so these properties only get values from
		// HTTP messages.
		Message.registerGenerator("message.metrics.transaction", new HTTMessagePropertyGenerator() {
			public Object generateHTTP(HTTPMessage m) {
				return m.txn;
			}
		});
		// message.uri and http.request.uri give the same value; a request URI that cannot be
		// parsed, even after getTransactionURI re-encodes its query, gives null here instead of an
		// exception.
		Message.registerGenerator("message.uri", new HTTMessagePropertyGenerator() {
			public Object generateHTTP(HTTPMessage m) {
				try {
					return m.txn.getTransactionURI();
				} catch (URISyntaxException e) { return null; }
			}
		});
		Message.registerGenerator("http.request.uri", new HTTMessagePropertyGenerator() {
			public Object generateHTTP(HTTPMessage m) {
				try {
					return m.txn.getTransactionURI();
				} catch (URISyntaxException sx) { return null; }
			}
		});
		Message.registerGenerator("http.request.path", new HTTMessagePropertyGenerator() {
			public Object generateHTTP(HTTPMessage m) {
				try {
					return m.txn.getTransactionURI().getPath();
				} catch (URISyntaxException ex) { return null; }
			}
		});
		Message.registerGenerator("http.request.url", new HTTMessagePropertyGenerator() {
			public Object generateHTTP(HTTPMessage m) {
				try {
					String scheme = "http";
					if (m.get("http.request.cipher") != null) scheme = "https";
					HeaderSet httpHeaders = (HeaderSet) m.get("http.headers");
					String hostName = (String) httpHeaders.get("Host");

					StringBuffer buf = new StringBuffer();
					buf.append(scheme);
					buf.append("://");
					buf.append(hostName);
					URI uri = (URI) m.get("http.request.uri");
					if (uri != null) {
						buf.append(uri.toString());
					}

					return new URL(buf.toString());
				} catch (MalformedURLException x) { return null; }
			}
		});
		// Gives "https" when the cipher property is non-null and "http" otherwise, the same test
		// the URL generator uses for its scheme.
		Message.registerGenerator("http.request.protocol", new HTTMessagePropertyGenerator() {
			public Object generateHTTP(HTTPMessage m) {
				return (m.get("http.request.cipher") == null) ? "http" : "https";
			}
		});
		Message.registerGenerator("http.request.verb", new HTTMessagePropertyGenerator() {
			public Object generateHTTP(HTTPMessage m) {
				return m.txn.getVerb();
			}
		});
		Message.registerGenerator("http.request.version", new HTTMessagePropertyGenerator() {
			public Object generateHTTP(HTTPMessage m) {
				return m.txn.getVersion();
			}
		});
		Message.registerGenerator("message.protocol.type", new HTTMessagePropertyGenerator() {
			public Object generateHTTP(HTTPMessage m) {
				return "http";
			}
		});
		Message.registerGenerator("dwe.protocol", new HTTMessagePropertyGenerator() {
			public Object generateHTTP(HTTPMessage m) {
				return m.protocol;
			}
		});
		// Gives the client's numeric IP as text; http.request.hostname below gives a host name
		// taken from the same remote address.
		Message.registerGenerator("message.client.name", new HTTMessagePropertyGenerator() {
			public Object generateHTTP(HTTPMessage m) {
				return m.txn.getRemoteAddr().getAddress().getHostAddress();
			}
		});
		Message.registerGenerator("http.request.clientaddr", new HTTMessagePropertyGenerator() {
			public Object generateHTTP(HTTPMessage m) {
				return m.txn.getRemoteAddr();
			}
		});
		Message.registerGenerator("http.request.localaddr", new HTTMessagePropertyGenerator() {
			public Object generateHTTP(HTTPMessage m) {
				return m.txn.getLocalAddr();
			}
		});
		Message.registerGenerator("message.local.address", new HTTMessagePropertyGenerator() {
			public Object generateHTTP(HTTPMessage m) {
				return m.txn.getLocalAddr();
			}
		});
		Message.registerGenerator("http.request.hostname", new HTTMessagePropertyGenerator() {
			public Object generateHTTP(HTTPMessage m) {
				return m.txn.getRemoteAddr().getHostName();
			}
		});
		// Despite the key's name, this is the local address's IP, not the client's.
		Message.registerGenerator("http.request.ip", new HTTMessagePropertyGenerator() {
			public Object generateHTTP(HTTPMessage m) {
				return m.txn.getLocalAddr().getAddress().getHostAddress();
			}
		});
		Message.registerGenerator("http.request.clientcert", new HTTMessagePropertyGenerator() {
			public Object generateHTTP(HTTPMessage m) {
				return m.txn.getRemoteCert();
			}
		});
		Message.registerGenerator("http.request.sni", new HTTMessagePropertyGenerator() {
			public Object generateHTTP(HTTPMessage m) {
				return m.txn.getSNI();
			}
		});
		Message.registerGenerator("http.request.cipher", new HTTMessagePropertyGenerator() {
			public Object generateHTTP(HTTPMessage m) {
				return m.txn.getCipherName();
			}
		});
		Message.registerGenerator("monitoring.enabled", new HTTMessagePropertyGenerator() {
			public Object generateHTTP(HTTPMessage m) {
				return GlobalMetricsMonitorWrapper.isMonitoringEnabled();
			}
		});
		Message.registerGenerator("http.content.headers", new HTTMessagePropertyGenerator() {
			public Object generateHTTP(HTTPMessage m) {
				return m.bodyHeaders;
			}
		});
	}

	/**
	 * Created at the end of configureCircuits.
	 */
	LogMessagePayloadProcessor payloadProcessor;

	/**
	 * Bit flags combined into the last argument of sendResponse: invokeDispose sends 0x4, or
	 * 0x4|0x8 = 0xC after a push response.
	 */
	public static final int LOG_PAYLOAD_ON_REQUEST     = 0x1;
	public static final int LOG_PAYLOAD_ON_RESPONSE    = 0x2;
	public static final int LOG_PAYLOAD_ON_REMOTE_SEND = 0x4;
	public static final int LOG_PAYLOAD_ON_REMOTE_RECV = 0x8;

	/**
	 * Read by configure, stored on every message as "resolved.to.path", and named in the
	 * unreachable-circuit message.
	 */
	String uriprefix;

	/** The mask controlling which HTTP messages are dumped to the HTTP log */
	int logMask;

	/** The mask controlling which HTTP messages have their HTTP payload
	    added to the trace log. */
	int payloadMask;
	
	/** Whether or not to enable the access logger **/
	private boolean enableAccessLogging = false;

	/**
	 * Built by configureCircuits; invokeDispose calls it, so configure must have run first.
	 */
	private SyntheticCircuitChainProcessor ccp;
	/**
	 * Passed as the fault handler to every chain invocation.
	 */
	private GenericFaultProcessor lastChanceHandler;	

	/**
	 * enableAccessLogging keeps its current value unless the entity has that key; circuits are
	 * configured last, after uriprefix is set, so the misconfiguration message can name the path.
	 */
	@Override
	public void configure(SolutionPack pack, Entity obj) throws EntityStoreException
	{
		super.configure(pack, obj);

		uriprefix = obj.getStringValue("uriprefix");
		logMask = obj.getIntegerValue("logMask");
		payloadMask = obj.getIntegerValue("payloadMask");
		if(obj.containsKey("enableAccessLogging")) {
			enableAccessLogging = obj.getBooleanValue("enableAccessLogging");
		}
		
		// get the last chance handler.
		lastChanceHandler = new GenericFaultProcessor();

		configureCircuits(pack, obj);
	}

	private void configureCircuits(SolutionPack pack, Entity obj) throws EntityStoreException
	{
		ESPK circuitPK = obj.getReferenceValue("filterCircuit");
		// The main policy reference is always inserted; this flag only enables or disables it.
		boolean evaluate = obj.getBooleanValue("evaluate");

		CircuitReference mainPolicyRef = new CircuitReference(circuitPK);
		mainPolicyRef.label = "PATH_SPECIFIC_POLICY";
		mainPolicyRef.setEnabled(evaluate);

		LinkedList<CircuitReference> refs = new LinkedList<CircuitReference>();

		EntityStore es = pack.getStore();
		// Children of type CircuitReference, ordered by their "priority" field.
		for(Entity ref: EntityStoreDelegate.getSortedChildEntities(es, obj.getPK(), es.getTypeForName("CircuitReference"), new String[] { "priority" })) {
			CircuitReference cr = CircuitChainFilter.DEFAULT_CR_FACTORY.createCircuitReference(ref);
			refs.add(cr);
		}

		// Insert the referenced circuit at the correct place in the
		// list: if there are 4 entries, it must be placed in the 3rd
		// spot (if we count from 1); otherwise, then we've not got
		// the correct number of elements and we just place it
		// first.
		int loc = refs.size() == 4 ? 2 : 0;
		// With four children [a,b,c,d] the list becomes [a,b,main,c,d]; with three it becomes
		// [main,a,b,c].
		refs.add(loc, mainPolicyRef);

		// Check that at least one enabled circuit is reachable.
		boolean hasCircuit = false;
		// A reference counts as reachable only if it is enabled and has a non-null circuit key.
		// When none does, a fatal trace is logged but configuration still goes on.
		for(CircuitReference ref: refs) {
			if (ref.isEnabled && !EntityStore.ES_NULL_PK.equals(ref.getCircuitPK())) {
				hasCircuit = true; break;
			}
		}
		if (!hasCircuit) Trace.fatal("Misconfiguration: - no circuit is reachable from the path: "+uriprefix);

		CircuitChainFilter ccf = new CircuitChainFilter();
		ccf.setName("Integral Policy Shortcut Chain");
		ccf.setRefs(refs);
		try {
			// Any Throwable is wrapped so callers of configure only see an EntityStoreException.
			ccp = (SyntheticCircuitChainProcessor) FilterContainer.createFilterContainer(SyntheticCircuitChainProcessor.class, ccf, null);
		} catch (Throwable t) {
			throw new EntityStoreException("Unable to configure the circuit chain processor", t);
		}
		ccp.attach(ccf, pack.cache);

		// The payload processor is created only once the chain processor has been built and
		// attached.
		payloadProcessor = PayloadProcessorFactory.createPayloadProcessor();
	}

	/**
	 * Anything registered with the disposer scope pushed here is disposed in finally, even if
	 * invokeDispose throws.
	 */
	public void invoke(HTTPProtocol protocol, HTTPProtocol handler, ServerTransaction txn, CorrelationID id, Message loopbackMessage)
		throws IOException
	{
		Disposer.pushForThread();
		try {
			invokeDispose(protocol, handler, txn, id, loopbackMessage);
		} finally {
			Disposer.popForThread().disposeAll();
		}
	}

	/** Generate a property for an HTTP message.
	 */
	static abstract class HTTMessagePropertyGenerator
		implements MessagePropertyGenerator
	{
		/**
		 * Bridges the generic generator interface to generateHTTP; any other message type yields
		 * null.
		 */
		public Object generate(Message m)
		{
			if (m instanceof HTTPMessage) return generateHTTP((HTTPMessage) m);
			return null;
		}

		/** Generate an HTTP property.
		 *@param m the HTTP message to compute the property from.
		 *@return the property value, or null if it can't be generated.
		 */
		public abstract Object generateHTTP(HTTPMessage m);
	}

	
	/**
	 * A null handler or loopback message is left out of the message rather than stored as null.
	 */
	public void addMessageAttributes(Message m, HTTPProtocol handler, Message loopbackMessage) {
		m.put("resolved.to.path", uriprefix);
		if (null != handler) m.put("dwe.protocol.loopback", handler);
		if (null != loopbackMessage) m.put("dwe.protocol.loopback.message", loopbackMessage);
	}
	
	public void invokeDispose(HTTPProtocol protocol, HTTPProtocol handler, ServerTransaction txn, CorrelationID id, Message loopbackMessage)
		throws IOException
	{
		Message m = new HTTPMessage(this, protocol, txn, id, this);
		addMessageAttributes(m, handler, loopbackMessage);
		// Attached before the chain runs, so the traffic monitor sees the message for the whole
		// invocation.
		m.addMessageListener(TrafficMonitorMessageListener.instance());

		try {
			// The reply comes only from properties the chain left on the message; if the
			// transaction is no longer writable afterwards, nothing is sent here.
			ccp.invoke(m, lastChanceHandler, this);

			if (txn.isWritable()) {
				Body responseBody = (Body) m.get("content.body");
				String responseText = (String) m.get("http.response.info");
				Integer responseCode = (Integer) m.get("http.response.status");
				HeaderSet httpHeaders = (HeaderSet) m.get("http.headers");
				int flags = LOG_PAYLOAD_ON_REMOTE_SEND;

				// If there's been a PushResponse, then we must know.
				if (m.get("dwe.pushresponse") != null) {
					flags = flags | HTTPPlugin.LOG_PAYLOAD_ON_REMOTE_RECV;
					Service.getInstance().inactive();
				}

				Util.removeContentTransferEncoding(responseBody);
				
				// The correlation ID header is stripped from the response headers before they go
				// out.
				httpHeaders.remove("X-CorrelationID");
				
				// Example: status 418 with no text resolves to "Bad Request" through the 400
				// fallback; with no status at all, 500 gives "Internal Server Error".
				if (responseText == null) {
					// we potentially have a custom responseCode
					// but no custom responseText. So, we need to
					// resolve this.
					responseText = getResponseText(
							(responseCode == null) ? 500 : responseCode.intValue());
				}
				
				txn.sendResponse((responseCode == null) ? 500 : responseCode.intValue(), 
						 responseText, httpHeaders, responseBody, flags);
			}
		} catch (CircuitAbortException cae) {
			// A chain that aborts gets a fixed 500 reply with a plain-text "Error" body and fresh
			// headers instead of the chain's own output.
			Trace.fatal("Misconfiguration: - unable to resolve a circuit at runtime", cae);

			Body errorBody = Body.create(new HeaderSet(), Body.CT_TEXT_PLAIN, new ByteArrayContentSource("Error".getBytes()));
			txn.sendResponse(500, "Error", new HeaderSet(), errorBody, HTTPPlugin.LOG_PAYLOAD_ON_REMOTE_SEND);
		} finally {
			
			// Runs after a normal send, after an abort, and when sendResponse throws IOException,
			// so the final payload is logged and the message completed in each case.
			TrafficMonitorMessageListener.instance().logFinalPayload(m);

			// Access logging needs both the flag and an existing logger instance.
			if (enableAccessLogging && AccessLogger2.getInstance() != null ) {
				AccessLogger2.getInstance().log(m);
			}
			
			// complete the message
			m.complete();
		}
	}

	public int getLogMask()
	{
		return logMask;
	}

	public int getPayloadMask()
	{
		return payloadMask;
	}

	/**
	 * Mask setters take effect for messages created after the call, since invokeDispose reads
	 * nothing from them directly.
	 */
	public void setLogMask(int m)
	{
		logMask = m;
	}

	public void setPayloadMask(int m)
	{
		payloadMask = m;
	}
	
	public void enableAccessLogger(boolean logging) {
		enableAccessLogging = logging;
		
	}
	
	public boolean isAccessLoggingEnabled() {
		return enableAccessLogging;
	}

	/**
	 * Looks up the exact code, then the class base found by integer division, then falls back to
	 * "Error": 404 gives "Not Found", 429 gives "Bad Request" through 400, 299 gives "OK" through
	 * 200, and 600 or -5 give "Error".
	 */
	public final static String getResponseText(final int statusCode)
	{
		String phrase = codeToResponseText.get(statusCode);
		if (phrase == null)
			phrase = codeToResponseText.get((statusCode / 100) * 100);
		if (phrase == null) 
			phrase = "Error";
		
		return phrase;
	}
}
