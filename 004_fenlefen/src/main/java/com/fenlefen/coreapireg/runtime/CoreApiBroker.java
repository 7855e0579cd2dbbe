/*
 * Routes HTTP requests under the broker's URI prefix to this API's configured REST methods and
 * turns failures into ApiShunt reasons that a fault handler answers. configure loads the API
 * entity and builds the methods list, with one InvokableMethod for each stored method.
 * processRequest then parses query, form, multipart and header parameters into message attributes
 * and removes the prefix from the path. It resolves the path and HTTP verb against that list,
 * picks the best Content-Type match and invokes it. The catch blocks map exceptions and failed
 * outcomes to shunt reasons, and the finally block runs invokeFaultHandler for any reason that is
 * non-null and not a success. Subclasses can supply fault handlers, security devices and service
 * context through protected hooks.
 */
package com.fenlefen.coreapireg.runtime;

import com.fenlefen.apiportal.runtime.virtualized.UUESPK;
import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.FilterContainerImpl;
import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.circuit.contentfiltering.MatchMimeMessageProcessor;
import com.fenlefen.circuit.contentfiltering.MimeTypeFilter;
import com.fenlefen.circuit.contentfiltering.MimeTypeProcessor;
import com.fenlefen.circuit.declarative.FilterFactory;
import com.fenlefen.common.Pair;
import com.fenlefen.common.util.Functional;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.coreapireg.esdao.RESTAPI;
import com.fenlefen.coreapireg.esdao.RESTAPIESDAO;
import com.fenlefen.coreapireg.esdao.RESTAPIMethod;
import com.fenlefen.coreapireg.esdao.RESTAPIMethodParameter;
import com.fenlefen.coreapireg.esdao.RESTAPIRuntimeDAO;
import com.fenlefen.coreapireg.esdao.RESTAPIServiceContext;
import com.fenlefen.coreapireg.runtime.broker.ApiShunt;
import com.fenlefen.coreapireg.runtime.broker.ApiShuntContext;
import com.fenlefen.coreapireg.runtime.broker.InvokableMethod;
import com.fenlefen.coreapireg.runtime.broker.InvokableMethodException;
import com.fenlefen.coreapireg.runtime.broker.InvokableMethodMimeException;
import com.fenlefen.coreapireg.runtime.broker.InvokableMethodParamException;
import com.fenlefen.coreapireg.runtime.broker.InvokableMethodPathException;
import com.fenlefen.coreapireg.runtime.broker.OrderedSecurityDevice;
import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.dwe.http.HTTPPlugin;
import com.fenlefen.dwe.http.ServerTransaction;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.CompoundBody;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.FormURLEncodedBody;
import com.fenlefen.mime.Headers;
import com.fenlefen.mime.QueryStringHeaderSet;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ParseException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.uri.UriComponent;

public class CoreApiBroker extends HTTPPlugin
{
    /**
     * Written by name to api.error.source: backend only for the backendError shunt, apiManager for
     * every other reason that reaches the fault handler circuit.
     */
    public static enum ApiErrorSource
    {
        apiManager,
        backend
    };
    
    /**
     * Set together in reset; self is the API entity read through dao for selfKey, and it feeds
     * populateApiConfiguration and every InvokableMethod built here.
     */
    protected RESTAPIRuntimeDAO dao               ;
    protected RESTAPI           self              ;
    protected ESPK              selfKey           ;

    /**
     * Shared by configuration and request handling: configureMethods clears and refills it, and
     * resolveMethod searches it on each request.
     */
    protected List<InvokableMethod> methods = new ArrayList<>();
    
    protected static final String HTTP_OPTIONS = "OPTIONS";
    
    static {
        // Loads the native library named HTTP once, when the class is initialised; if loading
        // fails, the class cannot be initialised.
        System.loadLibrary("HTTP");
    }

    @Override
    public void configure(ConfigContext pack, Entity obj) throws EntityStoreException {
        super.configure(pack, obj);
        // configure always uses the entity-store backed DAO; reset takes any RESTAPIRuntimeDAO, so
        // other callers can pass another implementation.
        reset(pack, new RESTAPIESDAO(pack.getStore()), obj.getPK());
    }
    
    protected void reset(final ConfigContext pack, RESTAPIRuntimeDAO dao, ESPK selfKey) throws EntityStoreException
    {
        this.dao       = dao ;
        this.selfKey   = selfKey ;
        this.self      = dao.getRESTAPI(selfKey) ;
        
        // Errors while building methods are only logged, so configure does not fail because one
        // API method cannot be set up.
        try {
            configureMethods(pack);
        }
        catch (Exception e) {
            Trace.error("cannot configure security devices on broker at " + uriprefix, e);
        }
    }

    protected void configureMethods(final ConfigContext pack) throws EntityStoreException, ClassNotFoundException
    {
        // Clearing first stops a reconfiguration from keeping methods from the previous
        // configuration.
        methods.clear();
        
        // The Apply callback cannot throw the checked EntityStoreException, so it is wrapped in a
        // RuntimeException and ends up in the catch block in reset.
        Functional.mapDrain(methods, dao.listMethods(selfKey), new Functional.Apply<RESTAPIMethod, InvokableMethod>() 
        {
            @Override public InvokableMethod apply(RESTAPIMethod from) {
                try {
                    return createInvokableMethod(pack, from);
                } catch (EntityStoreException ex) {
                    throw new RuntimeException("Error creating API method runtime", ex);
                }
            }
        });        
    }

    @Override
    protected void processRequest(Message m, MessageProcessor lastChanceHandler)
    {
        // Runs before the path check, so params.query, params.form and params.header are also
        // present for requests that fail routing and go to a fault handler.
        generateRestApiMsgAttributes(m);

        // Starts as error so that an exception thrown before any other reason is set still reaches
        // fault handling; invokeMethod sets it to null when a method actually runs.
        ApiShunt shuntReason = ApiShunt.error;
        InvokableMethod runMethod = null;
        MessageProcessor faultHandler = null;
        String httpMethod = null;
        
        try {
            ServerTransaction txn = (ServerTransaction) m.get("http.client");
            httpMethod = txn.getMethod();

            // Uses the raw, undecoded path against uriprefix; a mismatch raises
            // InvokableMethodPathException, which is answered below with a 500 and a plain-text
            // body.
            String presentedPrefix = txn.getTransactionURI().getRawPath() ;
			if (!presentedPrefix.startsWith(uriprefix)) {
                throw new InvokableMethodPathException("Invalid path. '" + presentedPrefix + "' does not start with '" + uriprefix + "'");
            }
            
            // Removes the prefix and any extra slashes, giving a slash-prefixed path such as
            // /users; this path is canonicalized before matching and later passed to invoke.
            String apiPrefix = getAPIMethodPath(m, presentedPrefix);
            
            populateApiConfiguration (m);
            
            //
            // find matching path
            //
            PathResolverResult result = resolveMethod (
                httpMethod,
                CanonicalizeURL.canonicalizePath(apiPrefix),
                m);
            
            
            //
            // reject HTTP methods not allowed on the matched path
            // 
            if (result.hasPathMatch())
            {
                // The path exists but no method on it accepts this verb: the shunt becomes
                // noMethodAllowed and an Allow header lists the accepted verbs. The return still
                // runs the finally block, which calls the fault handler.
                if (!result.allowedMethods.contains(httpMethod)) {
                    shuntReason = ApiShunt.noMethodAllowed;
                    setAllowHeader (result, txn);
                    return;
                }

                // An allowed OPTIONS request also gets the Allow header, then goes through normal
                // matching and invocation like any other verb.
                if (httpMethod.equals(HTTP_OPTIONS)) {
                    setAllowHeader (result, txn);
                }
            }

			
            //
            // match on request content-type
            //
            ApiShunt currentApicallStatus = null;
            // Counts the candidates that matched both path and verb; it is used only in trace
            // messages.
            int matchCount = result.methodAndPathMatches.size() ;
            
            //
            // find match
            //

            boolean legacyCT = InvokableMethod.LEGACY_CT && result.methodAndPathMatches.size() == 1;
            // legacyCT is true only when the legacy flag is set and exactly one candidate matched.
            if (Trace.isDebugEnabled()) {
                Trace.debug("ignore API method Content-Type for exact one best match: " + legacyCT);
            }
            
            // Save current content.body and do not parse it
            Object body = m.get("content.body");
            // Hides content.body while matching so getBestMatch does not parse it; the finally
            // block puts it back even if matching throws.
            if (legacyCT) {
                m.remove("content.body");
            }
            
            PathMatch bestMatch = null;
            try {
                bestMatch = result.getBestMatch (m) ;
            }
            catch (InvokableMethodMimeException ex) {
                // A Content-Type mismatch leaves bestMatch null and records unsupportedMediaType,
                // so invokeMethod replies with that status instead of a 404.
                currentApicallStatus = ApiShunt.unsupportedMediaType;
                Trace.error(ex) ;
            }
            finally {
                // Restore previous content.body
                if (legacyCT) {
                    m.put("content.body", body);
                }
            }
                
            if (null != bestMatch)
            {
                //
                // parameters in path values are URI encoded and need to be decoded
                //
                Map<String, String> runPathParams = new HashMap<String, String>();
                // Captured path values are percent-decoded as path segments; for example, a
                // captured a%20b is stored as a b under its parameter name in params.path.
                for (Map.Entry<String, String> entry : bestMatch.pathParams.entrySet())
                    runPathParams.put(
                        entry.getKey(),
                        UriComponent.decode(entry.getValue(), UriComponent.Type.PATH_SEGMENT));
                m.put("params.path", runPathParams);
            }
            else {
                Map<String, String> runPathParams = null;
            }
                
            runMethod   = null != bestMatch ? bestMatch.method : null;
            
            if (null != runMethod) {
                // matchCount - 1 is the number of other candidates; for example, three candidates
                // give 2.
                Trace.debug ("Found matching API method for " + httpMethod + " request: " + runMethod + " (" + (matchCount - 1) + " other API methods for this path)" );

                // Method attributes and the fault handler are set only when a method was found;
                // the base getFaultHandler returns null, so lastChanceHandler is passed to
                // invokeMethod.
                populateMethodConfiguration (m, runMethod); 
                faultHandler = getFaultHandler (runMethod) ;
            }
            
            shuntReason = invokeMethod (
                txn,
                m,
                (faultHandler != null) ? faultHandler : lastChanceHandler,
                runMethod,
                result,
                matchCount,
                httpMethod,
                apiPrefix,
                currentApicallStatus);
			
            // A null reason means a method ran, so its outcome is read from the message: a stored
            // circuit.exception counts as a circuit failure. A status outside 2xx counts as
            // backendError only when a method-specific fault handler exists.
            if (shuntReason == null) {
                // Check for circuit exceptions
                Exception ex = (Exception) m.get("circuit.exception");
                if (null != ex) {
                    shuntReason = ApiShunt.invokableMethodCircuitFailure;
                }
                else if (faultHandler != null) {
                    // Check for backend errors
                    Integer responseCode = (Integer) m.get("http.response.status");
                    // For example, a status of 502 falls in the SERVER_ERROR family and sets
                    // backendError, while 201 is SUCCESSFUL and leaves the reason null.
                    if ((null != responseCode) && !Response.Status.Family.familyOf(responseCode).equals(Response.Status.Family.SUCCESSFUL)) {
                        shuntReason = ApiShunt.backendError;
                    }
                }
            }
        }
        catch (InvokableMethodParamException ex) {
            shuntReason = ApiShunt.invokableMethodParamFailure;
            Trace.error(ex);
        }
        catch (InvokableMethodException ex) {
            shuntReason = ApiShunt.invokableMethodFailure;
            Trace.error(ex);
        }
        catch (InvokableMethodPathException ex) {
            shuntReason = ApiShunt.unexpectedAPI;
            // Unlike the other failures, the status, text and body are set here.
            // invokeFaultHandler then keeps this 500, because it only writes a status when none is
            // present.
            m.put("http.response.status", 500) ;
            m.put("http.response.info", "Unexpected API invocation") ;
            m.put("content.body", Body.create(null, Body.CT_TEXT_PLAIN, new ByteArrayContentSource("unexpected API".getBytes()))) ;
            Trace.error(ex);
        }
        catch (WebApplicationException ex) {
            // Only 503 maps to serviceUnavailable, logged briefly at error level and in full at
            // debug level; any other status becomes a generic error with a full trace.
            if(ex.getResponse().getStatus() == Response.Status.SERVICE_UNAVAILABLE.getStatusCode()) {
                shuntReason = ApiShunt.serviceUnavailable;
                Trace.error("Service temporarily unavailable");
                Trace.debug(ex);
            } else {
                shuntReason = ApiShunt.error;
                Trace.error(ex);
            }
        }
        catch (Exception ex) {
            // CircuitAbortException could be thrown as wrapped in another exception
            shuntReason = ((ex instanceof CircuitAbortException) || ((null != ex.getCause()) && (ex.getCause() instanceof CircuitAbortException)))
                ? ApiShunt.invokableMethodCircuitFailure
                : ApiShunt.error;

            Trace.error(ex);
        }
        finally {
            // Runs on every exit, including the early return for a disallowed verb; null and
            // success reasons skip fault handling entirely.
            if (shuntReason != null && !shuntReason.isSuccess())
            {
                if (null == runMethod) {
                    faultHandler = getFaultHandler (runMethod) ;
                }

                // The hook may replace the shunt reason, so the reason taken from the returned
                // pair is the one used from here on.
                Pair<ApiShunt, RESTAPIServiceContext> sctx = processServiceContext(m, httpMethod, runMethod, shuntReason);
                RESTAPIServiceContext svcCtx = sctx.right;
                shuntReason = sctx.left;

                // The context carries both the method-specific fault handler, which may be null,
                // and lastChanceHandler.
                InvocationContext ctx = new ApiShuntContext (this, svcCtx, shuntReason, faultHandler, lastChanceHandler);                    
                invokeFaultHandler (shuntReason, m, ctx);
            }
        }
    }

	/**
	 * Extension point to allow API Broker service context population
	 */
	protected Pair<ApiShunt, RESTAPIServiceContext> processServiceContext(Message m, String httpMethod, InvokableMethod runMethod, ApiShunt shuntReason) {    
        // A service context exists only when a method was resolved; otherwise null is paired with
        // the unchanged reason.
        RESTAPIServiceContext svcCtx = (null != runMethod) ?
                new RESTAPIServiceContext(runMethod.getRestMethod()) : null;
        return new Pair<ApiShunt, RESTAPIServiceContext>(shuntReason, svcCtx);
	}
    
	
    /**
     * Sets the error response for a failed API call and runs the fault handler.
     */
    public static void invokeFaultHandler(ApiShunt shuntReason, Message m, InvocationContext ctx)
    {
        // Null and success reasons do nothing, matching the guard in the finally block of
        // processRequest.
        if ((null == shuntReason) || shuntReason.isSuccess()) {
            return;
        }

        // Get shunt status code or internal server error
        if ((shuntReason.getStatusCode() > 0) && (null == m.get("http.response.status"))) {
            m.put("http.response.status", shuntReason.getStatusCode());
            m.put("http.response.info", shuntReason.getDescription());
        }

        // Circuit failures get a fallback 500 but do not run the fault handler circuit.
        if (ApiShunt.invokableMethodCircuitFailure.equals(shuntReason)) {
            if (null == m.get("http.response.status")) {
                m.put("http.response.status", 500);
                m.put("http.response.info", "Internal Server Error");
            }
        }
        else {
            try {
                // For example, backendError stores source backend and reason backendError, while
                // noMethodMatched stores apiManager and noMethodMatched.
                m.put("api.error.source", ((shuntReason == ApiShunt.backendError) ? ApiErrorSource.backend.name() : ApiErrorSource.apiManager.name()));
                m.put("api.error.reason", shuntReason.name());

                // Anything thrown by the fault handler circuit is logged and swallowed, so it does
                // not propagate out of request processing.
                InvocationEngine.processMessage(ctx, m);
            }
            catch (Throwable t) {
                Trace.error("An error occurred invoking fault handler from API Manager runtime", t);
            }
        }
    }
    
    private void setAllowHeader (PathResolverResult result, ServerTransaction txn)
    {
        // An empty set of allowed methods adds no Allow header.
        if (result.allowedMethods.size() > 0) {
            txn.setHeader("Allow", formatAllowedMethods(result.allowedMethods));
        }
    }

    protected void populateMethodConfiguration (Message m, InvokableMethod runMethod)
    {
        // The method name is also stored as soap.request.method, next to the api.method
        // attributes.
        m.put("soap.request.method", runMethod.getRestMethod().getName()); 
        m.put("api.method.path", runMethod.getRestMethod().getSourcePath()); 
        
        m.put("api.method.name", runMethod.getRestMethod().getName()); 
        m.put("api.method.id", runMethod.getRestMethod().getId()); 
    }
    
    /**
     * The base broker has no per-method fault handler; processRequest then falls back to
     * lastChanceHandler.
     */
    protected MessageProcessor getFaultHandler (InvokableMethod runMethod) {
        return null;
    }
    
    protected void populateApiConfiguration (Message m)
    {
        // Reads self, which reset loads, so configure must have run before requests are processed.
        m.put("api.id", self.getId()); 
        m.put("api.name", self.getName()); 
        m.put("api.path", self.getPath()); 
    }
    
    protected ApiShunt invokeMethod (
        ServerTransaction txn,
        Message m, 
        MessageProcessor lastChanceHandler,
        InvokableMethod runMethod, 
        PathResolverResult resolvedMethod,
        int matchCount,
        String httpMethod,
        String apiPrefix,
        ApiShunt currentApicallStatus) throws InvokableMethodException, InvokableMethodParamException
    {
        // Null after delegating to a resolved method; otherwise a failure reason, with the
        // response status already written into the message.
        ApiShunt result = null;
        
        if (null != runMethod)
        {
            // Exceptions from invoke are not caught here; they reach the catch blocks in
            // processRequest.
            runMethod.invoke(txn, m, lastChanceHandler, apiPrefix);
        }
        else if (ApiShunt.unsupportedMediaType == currentApicallStatus)
        {
            if (Trace.isDebugEnabled())
			{
                Trace.debug("No match found for request Content-Type. Found " + matchCount + " other HTTP operations for this path") ;
            }

            // The status comes from the stored shunt reason, and the text from getResponseText for
            // that same code.
            m.put("http.response.status", currentApicallStatus.getStatusCode()) ;
            m.put("http.response.info", getResponseText(currentApicallStatus.getStatusCode())) ;
            result = currentApicallStatus;
        }
        else 
        {
            Trace.debug("No match found for request. Found " + matchCount + " other HTTP operations for this path") ;

            // The fallback when nothing matched and no Content-Type mismatch was recorded.
            m.put("http.response.status", 404) ;
            m.put("http.response.info", "No match found for request") ;
            result = ApiShunt.noMethodMatched;
        }
        
        return result;
    }
    

    private void traceHeaders (String collectionName, Headers headers) 
    {
        // Does nothing unless verbose tracing is on; indentLeave in finally keeps trace
        // indentation balanced even if iteration throws.
        if (Trace.isVerboseEnabled())
        {
            Trace.verbose(collectionName + " namevalue pairs { ");
            
            Trace.indentEnter();
            try {
                Iterator<String> names = headers.getHeaderNames();
                while (names.hasNext())
                {
                    String name = names.next();
                    Iterator<String> values = headers.getHeaders(name);
                    while (values.hasNext())
                    {
                        String val = values.next();
                        Trace.verbose(name + " = " + val);
                    }
                }        
            }
            finally
            {
                Trace.indentLeave();
                Trace.verbose("}");
            }
        }
    }
    
    private void generateRestApiMsgAttributes (Message m)
    {
        String apiManagerQueryStringPassThrough = null;
        try {
            // Read on every request; only the exact value true turns query-string parse errors
            // into an info message.
            apiManagerQueryStringPassThrough = System.getProperty("api.manager.querystring.passthrough");
        } catch (Exception ex) {
            Trace.error("Unable to read api.manager.querystring.passthrough property", ex);
        }

        // Query string parameters
        try
        {
            URI uri = (URI) m.get("http.request.uri");
            // A null request URI leaves params.query unset.
            if (null != uri)
            {
                String queryString = uri.getRawQuery();
                // The raw query is always parsed as UTF-8, whatever charset the request declares.
                Headers headers = FormURLEncodedBody.parseParams(queryString, "utf-8");
                traceHeaders("querystring", headers);

                m.put("params.query", headers);
            }
        }
        catch (IOException io) {
            if (null == apiManagerQueryStringPassThrough || !apiManagerQueryStringPassThrough.equals("true")) {
                Trace.error(io);
            } else {
                Trace.info("Silenced query string parsing exception because api.manager.querystring.passthrough is set");
            }
        }

        // Form URL encoded body
        Headers headers;
        try
        {
            // Unless parsing throws, params.form is always set: it is empty when there is no body,
            // no content type, or a body that is neither form-encoded nor compound.
            headers = null;
            
            Body root = (Body) m.get("content.body");
            if (root != null)
            {
                // maybe process the form params
                ContentType ct =  root.getContentType();
                if (ct != null)
                {
                    // A form-encoded body is serialized and its name-value pairs are parsed with
                    // the charset from its content type, or UTF-8 when none is given.
                    if ( ct.matches(FormURLEncodedBody.CT_APPLICATION_FORM_URL_ENCODED) ) {
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        root.write(os, 64);

                        Trace.debug("getting name value pairs from form urlencoded message");
                        String queryStringBody = os.toString();
                        headers = FormURLEncodedBody.parseParams(queryStringBody, getCharsetFromContentType(ct));
                    } else if (root instanceof CompoundBody) {
                        // Compound bodies get a fresh header set, which the multipart walk fills
                        // with form-data fields.
                        headers = new QueryStringHeaderSet();
                        extractMultipartFormParams((CompoundBody) root, headers, m);
                    }
                }
            }
            if (headers == null) {
                headers = new QueryStringHeaderSet();
            }
            
            traceHeaders("form-encoded body", headers);
            m.put("params.form", headers);
            
        }
        catch (IOException | ParseException e)
        {
            Trace.error(e);
        }

        // HTTP headers
        Object httpHeaders = m.get("http.headers");
        // Request headers are exposed under params.header only when http.headers is present.
        if (null != httpHeaders)
        {
            m.put("params.header", httpHeaders);
        }
    }

   
    /*
       Populate the message with multipart form fields and file uploads.
     */
    protected void extractMultipartFormParams (CompoundBody body, Headers headers, Message m) throws IOException, ParseException
    {
        // Each form-data part adds one entry under its name parameter. A part with a filename is
        // stored as a body under params.multipart.form.<name>, and the entry holds a ${...}
        // reference to it, so a field doc gets ${params.multipart.form.doc}. Other form-data parts
        // are read as text in their own charset, default UTF-8. Compound parts without form-data
        // disposition are searched recursively; all other parts are skipped.
        for (Body part : body.getParts()) {
            String cdHeader = part.getHeaders().getHeader("Content-Disposition");
            ContentDisposition cd = (cdHeader != null) ? new ContentDisposition(cdHeader) : null;
            if ((cd != null) && cd.getDisposition().equals("form-data")) {
                String name = cd.getParameter("name");
                String value;
                if (null != cd.getParameter("filename")) {
                    String bodyKey = "params.multipart.form." + name;
                    value = "${" + bodyKey + "}";
                    addMultipartBodyToMessage(bodyKey, part, m);
                }
                else {
                    try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                        part.write(baos, 64);
                        baos.flush();
                        value = new String(baos.toByteArray(), getCharsetFromContentType(part.getContentType()));
                    }
                }
                headers.addHeader(name, value);
            } else if (part instanceof CompoundBody) {
                extractMultipartFormParams((CompoundBody) part, headers, m);
            }
        }
    }

    private String getCharsetFromContentType(ContentType ct) {
        // For example, text/plain with charset ISO-8859-1 gives ISO-8859-1; a null type or a type
        // without charset gives UTF-8.
        return ((ct != null) && (ct.get("charset") != null)) ? ct.get("charset") : StandardCharsets.UTF_8.name();
    }

    private static void addMultipartBodyToMessage(String bodyKey, Body body, Message m) {
        @SuppressWarnings("unchecked")
        List<Body> bodies = (List<Body>) m.get(bodyKey);
        // File parts that share a field name are collected in one list in arrival order, all under
        // the same attribute.
        if (bodies == null) {
            bodies = new LinkedList<>();
            m.put(bodyKey, bodies);
        }
        bodies.add(body);
    }
    
    protected PathResolverResult resolveMethod (String httpMethod, String apiPrefix, Message m)
    {
        // Here apiPrefix is the canonicalized method path, not the broker's URI prefix; matching
        // uses the current methods list.
        return PathResolver.match(httpMethod, apiPrefix, methods);
    }

    private String formatAllowedMethods(Set<String> allowedMethods) {      
        // Comma separated list of allowed methods
        // Example: OPTIONS, GET, PUT
        return StringUtils.join(allowedMethods, ", ");
    }

    /**
     * Get relative slash-prefixed API method path
     */
    protected String getAPIMethodPath(Message m, String requestPath) {

        // Starts at the end of the prefix and skips any slashes. With prefix /api, path
        // /api//users gives /users; path /api gives /, and /apiusers gives /users.
        int leadingSlashes = uriprefix.length();

        // Allow API methods to resolve with or without leading slash
        while ((leadingSlashes < requestPath.length()) && (requestPath.charAt(leadingSlashes) == '/')) {
            ++leadingSlashes;
        }

        return "/" + requestPath.substring(leadingSlashes);
    }
    
    protected InvokableMethod createInvokableMethod (ConfigContext pack, RESTAPIMethod from) throws EntityStoreException
    {
        // Parameters of type path are filtered out; only the other parameter types are passed on
        // as inbound parameters.
        Circuit circuit = pack.getCircuit(from.getCircuitPK());
        
        Iterable<? extends RESTAPIMethodParameter> inParams = Functional.filter(dao.listMethodParameters(from.getPK()), 
            new Functional.Filter<RESTAPIMethodParameter>() {
                @Override
                public boolean filter(RESTAPIMethodParameter param)
                {
                    return ! param.paramType.equals("path");
                }
            }
        );
        
        if (null == inParams) {
            Trace.error("Failed to configure inbound parameters for method '" + from.getName() + "'");
        }
        
        //
        // optional content-type filter
        //
        MessageProcessor contentTypeProcessor	= getContentTypeProcessor (pack, from);
                
        //
        // method security devices
        //
        List<OrderedSecurityDevice> securityDevices = getSecurityDevices (pack, "method '" + from.getName() + "'", from.getSecurityProfile());
    
        // The last argument is true only for the entity-store backed DAO that configure creates.
        return new InvokableMethod (
            this,
            dao.getDestinationUrl(self, from),
            self.getRoutingType(),
            from,
            circuit,
            inParams,
            contentTypeProcessor,
            securityDevices,
            dao.getCorsProtocol(self, from),
            dao instanceof RESTAPIESDAO);
    }
 
    
    /**
     * Builds the content-type checking processor for an API method, or returns null if none is needed.
     */
    public static MessageProcessor getContentTypeProcessor(ConfigContext pack, RESTAPIMethod method)
    {
        // Add the MIME type content processor
        if (method.isCheckSourceContentTypes()) {
            // A method with a UUESPK key gets an in-memory matcher built from its content types.
            // Other methods need a MimeTypeFilter child entity in the store, which is configured
            // and wrapped in a filter container.
            try {
                ESPK pk = method.getPK();
                if (pk instanceof UUESPK) {
                    Trace.debug("Instantiate internal MIME processor for API Broker method: " + pk);
                    return new MatchMimeMessageProcessor(method.getContentTypes());
                }
                else {
                    Collection<ESPK> pks = pack.getStore().listChildren(pk, pack.getStore().getTypeForName("MimeTypeFilter"));
                    Iterator<ESPK> iter  = pks.iterator();
                    // Only the first MimeTypeFilter child is used; if there is none, null is
                    // returned.
                    Entity child         = iter.hasNext() ? pack.getEntity(iter.next()) : null;

                    if (null == child) {
                        Trace.error("No MIME processor found in ES for API method: " + pk);
                        return null;
                    }

                    MimeTypeFilter filter = (MimeTypeFilter) FilterFactory.createFilter(pack.getStore(), child);
                    filter.configure(pack, child);
                    MessageProcessor contentTypeProcessor = (MimeTypeProcessor)FilterContainerImpl.createFilterContainer(filter.getMessageProcessorClass(), filter, child.getParentPK());
                    contentTypeProcessor.filterAttached(pack, child);

                    Trace.debug("Instantiate MIME processor from ES for API method: " + pk);
                    return contentTypeProcessor;
               } 
            } catch (Exception e) {
                // Any failure returns null through the code below, so that method runs without
                // content-type checking instead of failing configuration.
                Trace.error("Failed to configure MimeTypeFilter for content-type checking for method '" + method.getName() + "'. No content-type checking will be performed.", e);
            }
        }

        Trace.debug("No MIME processor required for API method: " + method.getPK());
        return null;
    }
    
    
    /**
     * A single device at order 0 that configures nothing and returns a new AuthResult for each
     * message; every method gets this fixed-size list unless getSecurityDevices is overridden.
     */
    protected final static List<OrderedSecurityDevice> noSecurity = Arrays.asList(
        new OrderedSecurityDevice[] { new OrderedSecurityDevice(
            new SecurityDevice() {
            
            @Override
            public void configure(Entity e, ConfigContext sp) {
                // nop
            }
        
            @Override
            public AuthResult authenticate(Message m, boolean lastAuthNAttempt) {
                return new AuthResult();
            }
            
        }, 0)}
    );
    
    protected List<OrderedSecurityDevice> getSecurityDevices (ConfigContext pack, String referingEntityDesc, ESPK securityProfilePk) throws EntityStoreException
    {
        return noSecurity; // subclasses may override
    }
}
