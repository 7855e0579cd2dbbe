/*
 * Serves one HTTP path. At class load it registers property generators that derive URI, address,
 * TLS, protocol and query-string values from an HTTP transaction. configure reads the path
 * settings and builds an ordered circuit chain around the path-specific policy. Each request then
 * goes through invoke, which builds an HTTPMessage, adds attributes, runs the chain, sends the
 * response and records access-log data. configure must run before invoke, because the chain
 * processor and fault handler are only created there.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.circuit.CircuitChainFilter;
import com.fenlefen.circuit.CircuitReference;
import com.fenlefen.circuit.FilterContainerImpl;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.circuit.MessagePropertyGenerator;
import com.fenlefen.circuit.PayloadProcessorFactory;
import com.fenlefen.circuit.SyntheticCircuitChainProcessor;
import com.fenlefen.circuit.faulthandlers.GenericFaultProcessor;
import com.fenlefen.circuit.log.AccessLogger2;
import com.fenlefen.circuit.log.LogMessagePayloadProcessor;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.dwe.CircuitPath;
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
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.FormURLEncodedBody;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.mime.Headers;
import com.fenlefen.mime.QueryStringHeaderSet;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.system.ZeroDowntime;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class HTTPPlugin extends NativeModule {
    private static final Hashtable<Integer, String> codeToResponseText;
    LogMessagePayloadProcessor payloadProcessor;

    // Bit mask values for the logging of message data
    public static final int LOG_PAYLOAD_ON_REQUEST = 0x01;
    /**
     * Each constant is a separate bit, so they can be OR-ed together; for example, logging on
     * request and response is 0x01 | 0x02 = 0x03.
     */
    public static final int LOG_PAYLOAD_ON_RESPONSE = 0x02;
    public static final int LOG_PAYLOAD_ON_REMOTE_SEND = 0x04;
    public static final int LOG_PAYLOAD_ON_REMOTE_RECV = 0x08;

    /**
     * Read once when the class loads. It is true unless the property holds a value other than
     * "true" (compared case-insensitively by Boolean.parseBoolean).
     */
    private static final boolean strictUriSyntaxChecking;
    static {
        // The native getResponseText in this class needs this library loaded first.
        System.loadLibrary("HTTP");
        strictUriSyntaxChecking = Boolean.parseBoolean( System.getProperty("com.fenlefen.strictUriSyntaxChecking", "true") );
        // Each registration binds a property name to a generator that Message uses for that key.
        // Generators built on HTTMessagePropertyGenerator give null for messages that are not
        // HTTPMessage.
        Message.registerGenerator("message.metrics.transaction", new HTTMessagePropertyGenerator() {
            public Object generateHTTP( HTTPMessage m ) { return m.txn; }
        });
        // The value is null when the transaction's URI does not parse as a URI.
        Message.registerGenerator("message.uri", new HTTMessagePropertyGenerator() {
            public Object generateHTTP( HTTPMessage m ) {
                try { return m.txn.getTransactionURI(); }
                catch (URISyntaxException e) { return null; }
            }
        });
        Message.registerGenerator("http.request.uri", new HTTMessagePropertyGenerator() {
            public Object generateHTTP( HTTPMessage m) {
                try { return m.txn.getTransactionURI(); }
                catch(URISyntaxException sx) {}
                return null;
            }
        });
        Message.registerGenerator("http.request.path", new HTTMessagePropertyGenerator() {
            public Object generateHTTP( HTTPMessage m ) {
                try { return m.txn.getTransactionURI().getPath(); }
                catch (URISyntaxException ex) { return null; }
            }
         });
         Message.registerGenerator("http.request.url", new MessagePropertyGenerator() {
            public Object generate( Message m) {
                try {
                    String scheme = "http";
                    // The scheme is https whenever the http.request.cipher property resolves to a
                    // non-null value.
                    if (m.get("http.request.cipher") != null) {
                        scheme = "https";
                    }
                     HeaderSet httpHeaders = (HeaderSet) m.get("http.headers");
                     if (null == httpHeaders)
                         return null;
                    String hostName = (String) httpHeaders.get("Host");
                    if (null == hostName)
                        return null;
                    StringBuffer buf = new StringBuffer();
                    buf.append(scheme);
                    buf.append("://");
                    buf.append(hostName);
                    URI uri = (URI) m.get("http.request.uri");
                     if ( uri != null )
                         buf.append(uri.toString());
                    return new URL(buf.toString());
                } catch (MalformedURLException x) {
                    return null;
                }
            }
         });
         Message.registerGenerator("http.request.protocol", new MessagePropertyGenerator() {
            public Object generate( Message m ) {
                return m.get("http.request.cipher")==null ? "http" : "https";
            }
        });
        // The request URI exactly as the transaction received it, not parsed or decoded.
        Message.registerGenerator("http.request.rawURI", new HTTMessagePropertyGenerator() {
            public Object generateHTTP( HTTPMessage m ) { return m.txn.getRequestURI(); }
        });
        // The path is the text before the first '?', so "/p?q" gives "/p". A fragment without a
        // query stays in the path: "/p#f" gives "/p#f".
        Message.registerGenerator("http.request.rawURI.path", new HTTMessagePropertyGenerator() {
            public Object generateHTTP( HTTPMessage m ) {
                String[] split = splitURI( m );
                if (split.length > 0) return split[0];
                return null;
            }
        });
        // String.split drops trailing empty pieces, so "/p?" splits to just ["/p"] and the result
        // is null, not the empty string.
        Message.registerGenerator("http.request.rawURI.query", new HTTMessagePropertyGenerator() {
            public Object generateHTTP( HTTPMessage m ) {
                String[] split = splitURI( m );
                // All text after the first '?' is returned, e.g. "/p?x=1?y" gives "x=1?y". A
                // fragment stays attached, e.g. "/p?q#f" gives "q#f".
                if (split.length > 1) return m.txn.getRequestURI().substring(split[0].length() + 1);
                return null;                
            }
        });
        // The fragment is the text after the last '#', so "/p?q#f" gives "f". "/p#" splits to
        // ["/p"], which gives null.
        Message.registerGenerator("http.request.rawURI.fragment", new HTTMessagePropertyGenerator() {
            public Object generateHTTP(HTTPMessage m) {
                String rawURI = m.txn.getRequestURI();
                if (rawURI == null) return null;
                String[] split = rawURI.split("#");
                if (split.length > 1) return split[split.length - 1];
                return null;
            }
         });
        // The raw query comes from the parsed URI. It is "" when there is no URI or on any error,
        // and null when the URI has no query.
        Message.registerGenerator("http.raw.querystring", new MessagePropertyGenerator() {
            public Object generate(Message m) {
                try {
                    URI uri = (URI) m.get("http.request.uri");
                    if ( uri == null )
                        return("");
                    return(uri.getRawQuery());
                }
                catch (Exception ex) {
                    Trace.error(ex);
                    return("");
                }
            }
        });

        // Merges the URI query with a form-urlencoded body and parses the pairs as UTF-8; for
        // example, query "a=1" and body "b=2" are parsed as "a=1&b=2". Any IOException ends in an
        // empty QueryStringHeaderSet. The passthrough property, read again on every call, only
        // changes whether the failure is traced at info or error level.
        Message.registerGenerator("http.querystring", new MessagePropertyGenerator() {
            public Object generate( Message m ) {
                String apiManagerQueryStringPassThrough = null;
                try {
                    apiManagerQueryStringPassThrough = System.getProperty("api.manager.querystring.passthrough");
                } catch (Exception ex) {
                    Trace.error("Unable to read api.manager.querystring.passthrough property", ex);
                }
                try {
                    URI uri = (URI) m.get("http.request.uri");
                    if ( uri == null ) {
                        return(new QueryStringHeaderSet());
                    }
                    String queryString = uri.getRawQuery();
                    String queryStringBody = null;
                    Body root = (Body)m.get("content.body");
                    // The body is consulted only if its content type matches form-urlencoded.
                    // Other bodies add no pairs.
                    if (root != null) {
                        ContentType ct = root.getContentType();
                        if (ct != null && ct.matches(FormURLEncodedBody.CT_APPLICATION_FORM_URL_ENCODED)) {
                            // get the name/value pairs from the body too
                            ByteArrayOutputStream os = new ByteArrayOutputStream();
                            root.write(os, 64);
                            Trace.debug("getting name value pairs from form urlencoded message");
                            // ByteArrayOutputStream.toString() decodes the bytes with the platform
                            // default charset.
                            queryStringBody = os.toString();
                        }
                    }
                   
                    // nvPairs stays null when both the query and the body are empty. When both are
                    // present, the query pairs come before the body pairs.
                    String nvPairs = null;
                    if (queryString != null && queryString.length() > 0) {
                        nvPairs = queryString;
                    }
                    if (queryStringBody != null && queryStringBody.length() > 0) {
                        nvPairs = nvPairs == null ? queryStringBody : nvPairs + "&" + queryStringBody;
                    }
                    try {
                        Headers headers = FormURLEncodedBody.parseParams(nvPairs, "utf-8");
                        traceQueryString(headers);
                        return(headers);
                    } catch (IOException io) {
                        if (apiManagerQueryStringPassThrough != null && apiManagerQueryStringPassThrough.equals("true")) {
                            Trace.info("Silenced query string parsing because api.manager.querystring.passthrough is set.");
                            return(new QueryStringHeaderSet());
                        }
                        throw io;
                    }
                }
                catch (IOException io) {
                    Trace.error( io );
                    return( new QueryStringHeaderSet());
                }
            }

            // Does nothing unless verbose tracing is on. The finally block restores the indent and
            // closes the brace even if iteration throws.
            void traceQueryString(Headers headers) {
                if (!Trace.isVerboseEnabled()) return;
                Trace.verbose("querystring names { ");
                Trace.indentEnter();
                try {
                    Iterator<String> names = headers.getHeaderNames();
                    while (names.hasNext()) {
                        String name = names.next();
                        // Checking hasNext after next() finds the last name, so every name but the
                        // last gets a trailing comma.
                        if (names.hasNext()) {
                            Trace.verbose(name + ",");
                        }
                        else {
                            Trace.verbose(name);
                        }
                    }
                }
                finally {
                    Trace.indentLeave();
                    Trace.verbose("}");
                }
            }
        });
        Message.registerGenerator("http.request.verb", new HTTMessagePropertyGenerator() {
            public Object generateHTTP( HTTPMessage m ) { return m.txn.getVerb(); }
        });
        Message.registerGenerator("http.request.version", new HTTMessagePropertyGenerator() {
            public Object generateHTTP( HTTPMessage m ) { return m.txn.getVersion(); }
        });
        Message.registerGenerator("message.protocol.type", new HTTMessagePropertyGenerator() {
            public Object generateHTTP(HTTPMessage m) { return "http"; }
        });
        Message.registerGenerator("dwe.protocol", new HTTMessagePropertyGenerator() {
            public Object generateHTTP( HTTPMessage m ) { return m.protocol; }
        });
        Message.registerGenerator("message.client.name", new HTTMessagePropertyGenerator() {
            // The client's IP as text, taken from the remote address.
            public Object generateHTTP(HTTPMessage m) { return m.txn.getRemoteAddr().getAddress().getHostAddress(); }
        });
        Message.registerGenerator("http.request.clientaddr", new HTTMessagePropertyGenerator() {
            public Object generateHTTP( HTTPMessage m ) { return m.txn.getRemoteAddr(); }
        });
        Message.registerGenerator("http.request.localaddr", new HTTMessagePropertyGenerator() {
            public Object generateHTTP( HTTPMessage m ) { return m.txn.getLocalAddr(); }
        });
        Message.registerGenerator("message.local.address", new HTTMessagePropertyGenerator() {
            public Object generateHTTP( HTTPMessage m ) { return m.txn.getLocalAddr(); }
        });
        Message.registerGenerator("http.request.hostname", new HTTMessagePropertyGenerator() {
            // InetSocketAddress.getHostName may do a reverse DNS lookup when the address was
            // created without a name.
            public Object generateHTTP( HTTPMessage m ) { return m.txn.getRemoteAddr().getHostName(); }
        });
        Message.registerGenerator("http.request.ip", new HTTMessagePropertyGenerator() {
            // Despite the name, this is the local (listening) address's IP, not the client's.
            public Object generateHTTP(HTTPMessage m) { return m.txn.getLocalAddr().getAddress().getHostAddress(); }
        });
        Message.registerGenerator("http.request.clientcert", new HTTMessagePropertyGenerator() {
            public Object generateHTTP( HTTPMessage m ) { return m.txn.getRemoteCert(); }
        });
        Message.registerGenerator("http.request.sni", new HTTMessagePropertyGenerator() {
            public Object generateHTTP(HTTPMessage m) { return m.txn.getSNI(); }
        });
        Message.registerGenerator("http.request.cipher", new HTTMessagePropertyGenerator() {
            public Object generateHTTP( HTTPMessage m ) { return m.txn.getCipherName(); }
        });
        Message.registerGenerator("monitoring.enabled", new HTTMessagePropertyGenerator() {
            public Object generateHTTP(HTTPMessage m) { return(GlobalMetricsMonitorWrapper.isMonitoringEnabled()); }
        });

        Message.registerGenerator("http.content.headers", new HTTMessagePropertyGenerator() {
            // The headers come from the HTTPMessage field, not from the transaction.
            public Object generateHTTP(HTTPMessage m) { return m.bodyHeaders; }
        });

        Message.registerGenerator("apigw.maintenance.ongoing", new HTTMessagePropertyGenerator() {
            public Object generateHTTP(HTTPMessage m) { return ZeroDowntime.maintenanceOngoing(); }
        });

        codeToResponseText = new Hashtable<Integer, String>();
    }

    /**
     * Set from the "uriprefix" config value, and copied into each message as "resolved.to.path".
     */
    protected String  uriprefix;
    int               logMask;
    int               payloadMask;
    /**
     * Stays false unless the configuration entity has the key, so old configurations keep access
     * logging off.
     */
    private boolean  enableAccessLogging = false;
    /**
     * Built in configureCircuits. Until configure runs it is null, and processRequest would throw
     * a NullPointerException.
     */
    private SyntheticCircuitChainProcessor ccp;
    /**
     * A new GenericFaultProcessor on each configure, passed into every chain invocation.
     */
    private GenericFaultProcessor lastChanceHandler;

    public HTTPPlugin() { }

    @Override
    public void configure( ConfigContext pack, Entity obj ) throws EntityStoreException {
        super.configure(pack, obj);
        uriprefix     = obj.getStringValue("uriprefix");
        logMask       = obj.getIntegerValue("logMask");
        payloadMask   = obj.getIntegerValue("payloadMask");

        if (obj.containsKey("enableAccessLogging")) {
            enableAccessLogging = obj.getBooleanValue("enableAccessLogging");
        }

        lastChanceHandler = new GenericFaultProcessor();        
        configureCircuits( pack, obj );
    }

    /**
     * Combines the path-specific policy with the child CircuitReference entities, sorted by
     * "priority". It checks that at least one circuit is reachable, then wraps the ordered list in
     * a synthetic chain processor.
     */
    private void configureCircuits( ConfigContext pack, Entity obj ) throws EntityStoreException {
        ESPK circuitPK = obj.getReferenceValue( "filterCircuit" );
        // "evaluate" only turns the path-specific policy on or off. Child references keep their
        // own enabled flags.
        boolean evaluate = obj.getBooleanValue("evaluate");

        CircuitReference mainPolicyRef = new CircuitReference(circuitPK);
        mainPolicyRef.label = "PATH_SPECIFIC_POLICY";
        mainPolicyRef.setEnabled(evaluate);

        LinkedList<CircuitReference> refs = new LinkedList<CircuitReference>();
        EntityStore es = pack.getStore();
        for (Entity ref : EntityStoreDelegate.getSortedChildEntities(es, obj.getPK(), es.getTypeForName("CircuitReference"), new String[]{"priority"})) {
            CircuitReference cr = CircuitChainFilter.DEFAULT_CR_FACTORY.createCircuitReference(ref);
            refs.add(cr);
        }

        // With exactly four configured references the path specific policy goes in the middle, otherwise first
        int loc = refs.size() == 4 ? 2 : 0;
        // Tracing the placement rule: four references [A,B,C,D] become [A,B,main,C,D], three
        // [A,B,C] become [main,A,B,C], and none leaves just [main].
        refs.add(loc, mainPolicyRef);

        // A circuit counts as reachable only if its reference is enabled and points at a non-null
        // primary key. The fatal trace below applies only to the base class.
        boolean hasCircuit = false;
        for (CircuitReference ref : refs) {
            if(ref.isEnabled && !EntityStore.ES_NULL_PK.equals( ref.getCircuitPK()) ) {
                hasCircuit = true;
                break;
            }
        }
        // only check circuit reference for the base HTTPPlugin, subclasses might have different rules on what needs to be configured
        if (!hasCircuit && getClass() == HTTPPlugin.class )
            Trace.fatal( "Misconfiguration: - no circuit is reachable from the path: " +  uriprefix );

        // Build the circuit chain processor over the ordered references
        CircuitChainFilter ccf = new CircuitChainFilter();
        ccf.setName("Integral Policy Shortcut Chain");
        ccf.setRefs(refs);
        try {
            // Any failure, including Errors, is rethrown as an EntityStoreException, so configure
            // fails instead of leaving ccp unset.
            ccp = FilterContainerImpl.createFilterContainer( SyntheticCircuitChainProcessor.class, ccf, null);
        } catch (Throwable t)  {
            throw new EntityStoreException("Unable to configure the circuit chain processor", t);
        }
        // The processor is attached to the configuration only after creation succeeds.
        ccp.attach(pack, ccf);
        payloadProcessor = PayloadProcessorFactory.createPayloadProcessor();
    }

    /**
     * Opens a per-thread disposal scope around the whole request. The finally block pops it and
     * disposes everything registered during the request, even when invokeDispose throws.
     */
    public void invoke( HTTPProtocol protocol,
                        HTTPProtocol handler,
                        ServerTransaction txn,
                        CorrelationID id,
                        Map<String, Object> loopbackMessage ) throws IOException
    {
        Disposer.pushForThread();
        try {
            invokeDispose( protocol, handler, txn, id, loopbackMessage );
        } finally {
            Disposer.popForThread().disposeAll();
        }
    }

    /**
     * Adapter that lets generators work directly on HTTPMessage. Any other Message type gets null
     * instead of a ClassCastException.
     */
    static abstract class HTTMessagePropertyGenerator implements MessagePropertyGenerator {
        public Object generate( Message m ) {
            if (m instanceof HTTPMessage)
                return generateHTTP( (HTTPMessage) m );
            return null;
        }
        public abstract Object generateHTTP( HTTPMessage m );
    }

    /**
     * '?' is a regex metacharacter, so it is escaped for String.split. A null raw URI gives an
     * empty array, which both callers treat as "no value".
     */
    static String[] splitURI( HTTPMessage m ) {
        String rawURI = m.txn.getRequestURI();
        if (rawURI == null) return new String[0];
        return rawURI.split( "\\?" );
    }

    /**
     * Stores the request path as it was on entry under its own key. The loopback handler and
     * message are stored only when they are non-null.
     */
    public void addMessageAttributes(Message m, HTTPProtocol handler, Map<String, Object> loopbackMessage) {
        m.put("http.request.incoming.path", m.get("http.request.path"));
        m.put("resolved.to.path", uriprefix);
        if (null != handler) {
            m.put("dwe.protocol.loopback", handler);
        }
        if (null != loopbackMessage) {
            m.put("dwe.protocol.loopback.message", loopbackMessage);
        }
    }

    /**
     * Subclasses can override this to change how the chain runs.
     */
    protected void processRequest(Message m, MessageProcessor lastChanceHandler) {
        ccp.invoke(m, lastChanceHandler, this);
    }

    /**
     * Runs one request from start to end. The URI is checked, the chain runs, and the response is
     * sent. Invalid URIs get a 400 and any other failure a 500. Access logging and message
     * completion happen in every case.
     */
    public void invokeDispose(HTTPProtocol protocol,
        HTTPProtocol handler, ServerTransaction txn,
        CorrelationID id,
        Map<String, Object> loopbackMessage) throws IOException {

        Message m = new HTTPMessage(this, protocol, txn, id, this, null);
        addMessageAttributes(m, handler, loopbackMessage);

        // The listener is added before any processing so traffic monitoring sees the whole
        // request.
        m.addMessageListener(TrafficMonitorMessageListener.instance());
        Map<String, Object> accessLogMsgAtts = null;
        Integer responseCode = null;
        try {
            // The initial access-log attributes are captured before the chain can change the
            // message.
            if (enableAccessLogging && AccessLogger2.getInstance() != null) {
                accessLogMsgAtts = AccessLogger2.getInstance().getInitialMsgAtts(m);
            }

            // verify that the request URI is valid
            if (strictUriSyntaxChecking) {
                // Parsing only to check syntax. A URISyntaxException here skips the chain and
                // leads to the 400 reply below.
                new URI(txn.getRequestURI());
            }
            
            processRequest(m, lastChanceHandler);
            
            if (accessLogMsgAtts != null) {
                // make the final body available to the access log
                accessLogMsgAtts.put("content.body", m.get("content.body"));
            }
            // A failure while sending records status 509 for the access log and marks final.status
            // as Error. It is not rethrown.
            try {
                sendResponse( txn, m );
            } catch (Exception re) {
                Trace.debug("Error sending HTTP response", re);
                m.put("final.status", "Error");
                responseCode = 509;   // 509 Bandwidth Limit Exceeded
            }
        }
        catch (URISyntaxException e) {
            Trace.error("Error: Invalid request URI: " + txn.getRequestURI());
            responseCode = 400;
            // Flag 4 below is the same one-way flag sendResponse uses.
            Body errorBody = Body.create(new HeaderSet(), Body.CT_TEXT_PLAIN, new ByteArrayContentSource("Invalid URI".getBytes()));
            try {
                txn.sendResponse(responseCode, "Bad Request", new HeaderSet(), errorBody, 4);
            } catch (Exception e1) {
                // the error response could not be sent; nothing more to do
            }
        }
        catch (Throwable t) {
            Trace.error("Error processing HTTP request", t);
            // Catches every other failure, including Errors from the chain, and tries to send a
            // plain-text 500.
            responseCode = 500;
            Body errorBody = Body.create(new HeaderSet(), Body.CT_TEXT_PLAIN, new ByteArrayContentSource("Error".getBytes()));
            try {
                txn.sendResponse(responseCode, "Error", new HeaderSet(), errorBody, 4);
            } catch (Exception e) {
                // the error response could not be sent; nothing more to do
            }

        } finally {
            // The logged code is chosen in this order: a code set by the error paths above, then
            // the message's http.response.status, then 500. For example, a normal reply with
            // status 200 logs 200, and a failed send logs 509 whatever the message said.
            if (accessLogMsgAtts != null) {
                if (responseCode == null) {
                    responseCode = (Integer) m.get("http.response.status");
                    if (responseCode == null) {
                        responseCode = 500;
                    }
                }
                accessLogMsgAtts.put("http.response.status", responseCode);
                AccessLogger2.getInstance().log(accessLogMsgAtts);
            }
                        
            // Log any payload if any
            TrafficMonitorMessageListener.instance().logFinalPayload( m );    
            // Completing the message runs last, after payload logging, on every path.
            m.complete();
        }
    }

    /**
     * Sends a response based on data in the provided message
     * @param txn
     * @param message
     * @throws IOException
     */
    public static void sendResponse(ServerTransaction txn, Message message) throws IOException {
        /*
         * send the response. "txn" needs the response data to be in the
         * following keys for this data element: http.headers (our http headers)
         * http.response.status (the http response status code) http.response.info
         * (the http response string)
         */
        if (message.containsKey("http.response.started")) {
            // A message that already has http.response.started has been answered, so repeat calls
            // return without sending twice.
            Trace.debug("HTTPPlugin.sendResponse already called via Reflect");
            return;
        }

        try  {
            // If the transaction is not writable nothing is sent, but the finally block still
            // records http.response.finished.
            if (txn.isWritable()) {
                // The start stamp is set before sending, so any nested call to this method sees it
                // and returns.
                message.put("http.response.started", System.currentTimeMillis());

                int flags = 4 /* DWEXPort.TX_ONEWAY */;

                // Test if this is a push response
                if (message.get("dwe.pushresponse") != null) {
                    // A push response adds flag 8 to the one-way flag, giving 12, and marks the
                    // service inactive.
                    flags |= 8 /* TX_PUSHRESPONSE */;
                    Service.getInstance().inactive();
                }

                Body responseBody = (Body) message.get("content.body");
                Util.removeContentTransferEncoding(responseBody);

                // Request headers are merged with the response headers; see getHeaders.
                HeaderSet httpHeaders = getHeaders(message);

                // The circuit path is written into the loopback message before the response goes
                // out.
                setLoopbackCircuitPath( message );

                Integer responseCode = (Integer) message.get("http.response.status");
                // When no status has been set the reply is 500. When no info text is set, the text
                // comes from the native lookup for that code.
                if (responseCode == null) {
                    responseCode = 500;
                }
                String responseText = (String) message.get("http.response.info");
                if (responseText == null) {
                    responseText = getResponseText( responseCode );
                }
                txn.sendResponse( responseCode, responseText, httpHeaders, responseBody, flags);
            }
        } finally {
            // Recorded on every exit, including when sending throws.
            message.put("http.response.finished", System.currentTimeMillis());
        }
    }

    /**
     * Builds the response headers. It removes the correlation and CORS request headers from the
     * set read from http.headers, then copies each http.response.headers entry over by name. For
     * example, with {Origin, Content-Type: a} and response {Content-Type: b}, the result is
     * {Content-Type: b}.
     */
    private static HeaderSet getHeaders(Message message) {
        HeaderSet httpHeaders = (HeaderSet) message.get("http.headers");
        if (httpHeaders != null) {
            httpHeaders.remove("X-CorrelationID");
            httpHeaders.remove("Origin");
            httpHeaders.remove("Access-Control-Request-Method");
            httpHeaders.remove("Access-Control-Request-Headers");
        } else {
            httpHeaders = new HeaderSet();
        }

        HeaderSet responseHeaders = (HeaderSet) message.get("http.response.headers");
        if (responseHeaders != null){
            Iterator<String> headerNameIterator = responseHeaders.getHeaderNames();
            while(headerNameIterator.hasNext()) {
                String headerName = headerNameIterator.next();
                httpHeaders.setHeaderEntry(headerName, responseHeaders.getHeaderEntry(headerName));
            }
        }
        return httpHeaders;
    }

    /**
     * Acts only for loopback requests; the map comes from the attribute set by
     * addMessageAttributes.
     */
    private static void setLoopbackCircuitPath( Message m ) throws IOException {
        if (! m.containsKey("dwe.protocol.loopback.message")) return;
        Map<String, Object> loopbackMessage = (Map<String, Object>) m.get("dwe.protocol.loopback.message");
        if (null != loopbackMessage) {
            loopbackMessage.put("dwe.protocol.loopback.circuitpath", CircuitPath.dumpPaths(m, false));
        }
    }

    public int getLogMask() {
        return logMask;
    }

    public int getPayloadMask() {
        return payloadMask;
    }

    public void setLogMask( int logMask ) {
        this.logMask = logMask;
    }

    public void setPayloadMask( int payloadMask ) {
        this.payloadMask = payloadMask;
    }

    /**
     * Read at the start of each invokeDispose, so a change only affects requests that start after
     * it.
     */
    public void enableAccessLogger( boolean enableAccessLogging ) {
        this.enableAccessLogging = enableAccessLogging;
    }

    public boolean isAccessLoggingEnabled() {
        return enableAccessLogging;
    }


    public String getUriprefix() {
        return uriprefix;
    }

    public void setUriprefix(String uriprefix) {
        this.uriprefix = uriprefix;
    }




    /**
     * Native lookup of the reason phrase, used by sendResponse when http.response.info is absent.
     */
    public static final native String        getResponseText( int code );
}
