/*
 * Runs the REST API broker for a single API entity. Configuration loads the API definition and
 * turns each of its methods into an InvokableMethod. Each request then has its query, form and
 * header parameters placed on the message. The broker strips its own prefix from the request path
 * and resolves candidate methods through PathResolver. It narrows these to one best match, sets
 * the method attributes and the Allow header, and invokes the match. Any outcome other than a
 * successful invocation is routed through an ApiShuntContext carrying a shunt reason. Subclasses
 * can swap the DAO through reset and supply security devices through getSecurityDevices.
 */
package com.fenlefen.coreapireg.runtime;

import com.fenlefen.circuit.FilterContainerImpl;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.circuit.contentfiltering.MimeTypeFilter;
import com.fenlefen.circuit.contentfiltering.MimeTypeProcessor;
import com.fenlefen.circuit.declarative.FilterFactory;
import com.fenlefen.common.util.Functional;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.coreapireg.esdao.RESTAPI;
import com.fenlefen.coreapireg.esdao.RESTAPIContentType;
import com.fenlefen.coreapireg.esdao.RESTAPIESDAO;
import com.fenlefen.coreapireg.esdao.RESTAPIMethod;
import com.fenlefen.coreapireg.esdao.RESTAPIMethodParameter;
import com.fenlefen.coreapireg.esdao.RESTAPIRuntimeDAO;
import com.fenlefen.coreapireg.esdao.RESTAPIServiceContext;
import com.fenlefen.coreapireg.runtime.broker.ApiShunt;
import com.fenlefen.coreapireg.runtime.broker.ApiShuntContext;
import com.fenlefen.coreapireg.runtime.broker.InvokableMethod;
import com.fenlefen.coreapireg.runtime.broker.InvokableMethodException;
import com.fenlefen.coreapireg.runtime.broker.OrderedSecurityDevice;
import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.dwe.http.HTTPPlugin;
import com.fenlefen.dwe.http.ServerTransaction;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.FormURLEncodedBody;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.mime.Headers;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class CoreApiBroker extends HTTPPlugin {

    protected static final String HTTP_OPTIONS = "OPTIONS";

    static {
        // Loaded once at class initialization; if the native library is missing, the class cannot
        // be initialized at all.
        System.loadLibrary("HTTP");
    }

    /**
     * The DAO, API definition and key are replaced together by reset and read on every request;
     * methods is rebuilt in place.
     */
    protected RESTAPIRuntimeDAO dao;
    protected RESTAPI self;
    protected ESPK selfKey;
    protected List<InvokableMethod> methods = new ArrayList<InvokableMethod>();
    /**
     * Shared default security list: a single device at order 0 that configures nothing and always
     * returns an empty AuthResult, whose isBackendApi is true.
     */
    protected static final List<OrderedSecurityDevice> noSecurity = Arrays.asList(new OrderedSecurityDevice(new SecurityDevice(){
         @Override
         public void configure(Entity e, ConfigContext sp) {
         }
         @Override
         public AuthResult authenticate(Message m, boolean lastAuthNAttempt) {
             return new AuthResult();
         }
     }, 0));

    @Override
    public void configure(final ConfigContext pack, final Entity obj) throws EntityStoreException {
        super.configure(pack, obj);
        // Installs an entity-store DAO over the config's store and loads the API from this
        // entity's own key.
        reset(pack, new RESTAPIESDAO(pack.getStore()), obj.getPK());
    }

    /**
     * An EntityStoreException from loading the API definition propagates to the caller. Any
     * failure while building the methods, including wrapped entity-store errors, is only traced,
     * so configuration still completes.
     */
    protected void reset(final ConfigContext pack, RESTAPIRuntimeDAO dao, ESPK selfKey) throws EntityStoreException {
        this.dao = dao;
        this.selfKey = selfKey;
        self = dao.getRESTAPI(selfKey);
        try {
            configureMethods(pack);
        } catch (Exception e) {
            Trace.error("cannot configure security devices on broker at " + uriprefix, e);
        }
    }

    protected void configureMethods(final ConfigContext pack) throws EntityStoreException, ClassNotFoundException {
        // Cleared first so that a repeated configure does not keep methods from the previous
        // definition.
        methods.clear();
        Functional.mapDrain(methods, dao.listMethods(selfKey), new Functional.Apply<RESTAPIMethod, InvokableMethod>() {
            @Override public InvokableMethod apply(RESTAPIMethod from) {
                try { return createInvokableMethod(pack, from); }
                catch(EntityStoreException ex) {
                    // The callback cannot throw checked exceptions, so store failures are wrapped
                    // here and end up in reset's catch.
                    throw new RuntimeException("Error creating API method runtime", ex);
                }
            }
        });
    }

    @Override
    protected void processRequest(final Message m, MessageProcessor lastChanceHandler) {
        // Runs before the path check, so the params.* attributes exist even for requests that are
        // later shunted.
        generateRestApiMsgAttributes(m);
        // Starts as error because it is reassigned only just before the early return or by a
        // completed invokeMethod. Any other exception therefore reaches the finally block with
        // error still set.
        ApiShunt shuntReason = ApiShunt.error;
        InvokableMethod runMethod = null;

        try {
            ServerTransaction txn = (ServerTransaction) m.get("http.client");
            String httpMethod = txn.getMethod();
            String apiPrefix = checkPath(txn.getTransactionURI(), m);
            // Returning here still runs the finally block, which routes the message with
            // unexpectedAPI after checkPath has already set a 500 response.
            if (null == apiPrefix) {
                shuntReason = ApiShunt.unexpectedAPI;
                return;
            }
            m.put("api.id", self.getId());
            m.put("api.name", self.getName());
            m.put("api.path", self.getPath());

            PathResolverResult result = resolveMethod(httpMethod, apiPrefix, m);
            List<PathMatch> matches = result.methodAndPathMatches;
            int matchCount = matches.size();
            PathMatch bestMatch = getBestMatch(matches, txn.getHeaders());
            final Map<String, String> runPathParams;
            if (null != bestMatch) {
                // A copy goes on the message, so changes made through params.path do not alter the
                // PathMatch.
                runPathParams = new HashMap<String, String>(bestMatch.pathParams);
                m.put("params.path", runPathParams);
            } else {
                runPathParams = null;
            }
            runMethod = (null != bestMatch) ? bestMatch.method : null;

            if (null != runMethod) {
                Trace.debug("Found matching API method for " + httpMethod + " request: " + runMethod + " (" + (matchCount - 1) + " other API methods for this path)");
                m.put("soap.request.method", runMethod.getRestMethod().getName());
                m.put("api.method.path", runMethod.getRestMethod().getSourcePath());
                m.put("api.method.name", runMethod.getRestMethod().getName());
                m.put("api.method.id", runMethod.getRestMethod().getId());
            }

            // always set the allow header if there are any allowed methods
            if (result.allowedMethods.size() > 0) {
                // Set whenever the path resolved to any methods, even if one of them matched; the
                // method names are joined with ", ", e.g. "GET, POST".
                txn.setHeader("Allow", formatAllowedMethods(result.allowedMethods));
            }

            // A null result means the method ran, so the finally block routes nothing further.
            shuntReason = invokeMethod(txn, m, lastChanceHandler, runMethod, result, matchCount, httpMethod, apiPrefix, null);
            
        } catch (InvokableMethodException ex) {
            // runMethod is already set here, so the shunt gets a service context built from that
            // method.
            shuntReason = ApiShunt.invokableMethodFailure;
            Trace.error(ex);
        } catch (Exception ex) {
            Trace.error(ex);
        } finally {
            // Null only after a successful invocation; every other path produces a shunt, with a
            // service context only when a method was chosen.
            if (null != shuntReason) {
                // generate 'shunt' (a message handler) to which this message will be routed
                final RESTAPIServiceContext svcCtx = (null != runMethod) 
                        ? new RESTAPIServiceContext(runMethod.getRestMethod()) 
                        : null;
                InvocationEngine.processMessage(new ApiShuntContext(this, svcCtx, shuntReason, lastChanceHandler), m);
            }
        }
    }

    protected ApiShunt invokeMethod(ServerTransaction txn, Message m, MessageProcessor lastChanceHandler, InvokableMethod runMethod, PathResolverResult resolvedMethod, int matchCount, String httpMethod, String apiPrefix, ApiShunt shuntReason) throws InvokableMethodException {
        ApiShunt result;
        // Invokes the chosen method with the stripped API prefix and returns null. With no method
        // chosen, which includes an ambiguous match that getBestMatch rejected, it sets a 403
        // response and returns noMethodMatched.
        if (null != runMethod) {
            runMethod.invoke(txn, m, lastChanceHandler, apiPrefix);
            result = null;
        } else {
            // no matching methods so 403
            Trace.debug("No match found for request. Found " + matchCount + " other HTTP operations for this path");
            m.put("http.response.status", 403);
            m.put("http.response.info", "No match found for request");
            result = ApiShunt.noMethodMatched;
        }
        return result;
    }

    private void traceHeaders(String collectionName, Headers headers) {
        // Does nothing unless verbose tracing is on; the finally block keeps the trace indentation
        // balanced even if iterating the headers throws.
        if (Trace.isVerboseEnabled()) {
            Trace.verbose(collectionName + " namevalue pairs { ");
            Trace.indentEnter();
            try {
                Iterator<String> names = headers.getHeaderNames();
                while (names.hasNext()) {
                    String name = names.next();
                    Iterator<String> values = headers.getHeaders(name);
                    while (values.hasNext()) {
                        String val = (String) values.next();
                        Trace.verbose(name + " = " + val);
                    }
                }
            } finally {
                Trace.indentLeave();
                Trace.verbose("}");
            }
        }
    }

    private void generateRestApiMsgAttributes(Message m) {
        // Extract query string parameters
        try {
            // params.query is set only when the message carries a request URI. A failure while
            // parsing is traced and leaves it unset.
            URI uri = (URI) m.get("http.request.uri");
            if (null != uri) {
                // just get the raw query string
                String queryString = uri.getRawQuery();
                // prepare the name value pairs from the querystring 
                String nvPairs = null;
                // An empty raw query is handled like a missing one, so both pass null to the
                // parser.
                if (queryString != null && queryString.length() > 0) {
                    nvPairs = queryString;
                }

                Headers headers = FormURLEncodedBody.parseParams(nvPairs, "utf-8");
                traceHeaders("querystring", headers);
                m.put("params.query", headers);
            }
        } catch (IOException io) {
            Trace.error(io);
        }

        // extract form-urlencoded body parameters
        try {
            String queryStringBody = null;            
            Body root = (Body) m.get("content.body");
            if (root != null) {
                ContentType ct = root.getContentType();
                // Only a body whose content type is form-urlencoded is read. For any other body,
                // or none, the parser gets null, yet params.form is still set.
                if (ct != null && ct.equals(FormURLEncodedBody.CT_APPLICATION_FORM_URL_ENCODED)) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    root.write(os, 64);
                    Trace.debug("getting name value pairs from form urlencoded message");
                    queryStringBody = os.toString();
                }
            }

            // prepare the name value pairs from the form body
            String nvPairs = null;
            if (queryStringBody != null && queryStringBody.length() > 0) {
                nvPairs = (nvPairs == null ? queryStringBody : nvPairs + "&" + queryStringBody);
            }

            Headers headers = FormURLEncodedBody.parseParams(nvPairs, "utf-8");
            traceHeaders("form-encoded body", headers);
            m.put("params.form", headers);
        } catch (IOException io) {
            Trace.error(io);
        }

        // Puts the very headers object already on the message under params.header, and sets
        // nothing if http.headers is absent.
        Object httpHeaders = m.get("http.headers");
        if (null != httpHeaders) {
            m.put("params.header", httpHeaders);
        }
    }

    protected PathResolverResult resolveMethod(String httpMethod, String apiPrefix, Message m) {
        // Hook for subclasses; this version ignores the message and matches only against the
        // configured methods.
        return PathResolver.match(httpMethod, apiPrefix, methods);
    }

    private PathMatch getBestMatch(List<PathMatch> matches, HeaderSet headers) {
        // Only the first two entries are compared. If their concreteness differs, or there is one
        // match, the first wins. On a tie, the Content-Type header decides: if both tie at 2 and
        // only the second method lists application/json, a JSON request gets the second. With no
        // header, an unparsable one, or one listed by neither method, the result is null and the
        // request gets a 403.
        if (matches.size() == 0) {
            return null;
        } else if (matches.size() > 1 && matches.get(0).concreteness == matches.get(1).concreteness) {
            // there is more than one method that matches this request, try and find a best match using the 
            // provided Content-Type header
            if (null != headers && headers.containsKey("Content-Type")) {
                String ct = headers.getHeader("Content-Type");
                try {
                    RESTAPIContentType contentType = new RESTAPIContentType(ct);
                    if (matches.get(0).method.getRestMethod().getContentTypes().contains(contentType)) {
                        return matches.get(0);
                    }
                    if (matches.get(1).method.getRestMethod().getContentTypes().contains(contentType)) {
                        return matches.get(1);
                    }
                } catch (ParseException e) {
                    Trace.debug("Failed to match on content-type '" + ct + "'");
                    // fall through and return null
                }
            }
            // ambiguous, no 'best match' can be found
            Trace.debug("Unable to determine best match. " + matches.size() + " matches were found.");
            return null;
        } else {
            return matches.get(0);
        }
    }

    // format the allowed HTTP methods as a comma-separated list
    private String formatAllowedMethods(Set<String> allowedMethods) {
        return StringUtils.join(allowedMethods, ", ");
    }

    // return null if the path does not start with this broker's prefix, else return the api prefix.
    // on failure this sets a 500 response code on the message.
    private String checkPath(URI uri, Message m) {
        // uriprefix is inherited from HTTPPlugin; the returned path always starts with exactly one
        // slash.
        String myPrefix = this.uriprefix;
        String presentedPrefix = uri.getPath();
        if (!presentedPrefix.startsWith(myPrefix)) {
            Trace.error("Invalid path. '" + presentedPrefix + "' does not start with '" + myPrefix + "'");
            m.put("http.response.status", 500);
            m.put("http.response.info", "Unexpected API invocation");
            m.put("content.body", Body.create(null, 
                                              Body.CT_TEXT_PLAIN, 
                                              new ByteArrayContentSource("unexpected API".getBytes())));
            return null;
        }
        // Skips every slash right after the prefix. For example, prefix "/api" and path
        // "/api//users/1" start at index 4, skip indexes 4 and 5, and return "/users/1"; the path
        // "/api" alone returns "/".
        int leadingSlashes = myPrefix.length();
        while (leadingSlashes < presentedPrefix.length() && presentedPrefix.charAt(leadingSlashes) == '/') {
            leadingSlashes++;
        }

        return "/" + presentedPrefix.substring(leadingSlashes);
    }

    protected InvokableMethod createInvokableMethod(ConfigContext pack, RESTAPIMethod from) throws EntityStoreException {
        Circuit circuit = pack.getCircuit(from.getCircuitPK());
        // Drops parameters of type path; their values come per request from the matched path,
        // which processRequest puts in params.path.
        Iterable<? extends RESTAPIMethodParameter> inParams = Functional.filter(dao.listMethodParameters(from.getPK()), new Functional.Filter<RESTAPIMethodParameter>(){
            @Override public boolean filter(RESTAPIMethodParameter param) {
                return !param.paramType.equals("path");
            }
        });
        // A null parameter list is only traced, and the method is still built with it.
        if (null == inParams)
            Trace.error("Failed to configure inbound parameters for method '" + from.getName() + "'");

        MessageProcessor contentTypeProcessor = null;
        if (from.isCheckSourceContentTypes()) {
            try {
                // Only the first MimeTypeFilter child of the method is used. Any failure leaves
                // contentTypeProcessor null, and that method then does no content-type checking.
                Collection<ESPK> pks = pack.getStore().listChildren(from.getPK(), pack.getStore().getTypeForName("MimeTypeFilter"));
                Iterator<ESPK> iter = pks.iterator();
                Entity child = iter.hasNext() ? pack.getEntity(iter.next()) : null;
                if (null != child) {
                    MimeTypeFilter filter = (MimeTypeFilter) FilterFactory.createFilter(pack.getStore(), child);
                    filter.configure(pack, child);
                    contentTypeProcessor = (MimeTypeProcessor) FilterContainerImpl.createFilterContainer(filter.getMessageProcessorClass(), filter, child.getParentPK());
                    contentTypeProcessor.filterAttached(pack, child);
                }
            } catch (Exception e) {
                Trace.error("Failed to configure MimeTypeFilter for content-type checking for method '" + from.getName() + "'. No content-type checking will be performed.", e);
            }
        }

        // The description string only names the method for messages; the devices themselves come
        // from the overridable hook.
        List<OrderedSecurityDevice> securityDevices = getSecurityDevices(pack,"method '" + from.getName() + "'", from.getSecurityProfile());
        
        // The last argument is true only when the DAO is the entity-store one installed by
        // configure, not one a subclass passed to reset.
        return new InvokableMethod(this,
            dao.getDestinationUrl(self, from),
            self.getRoutingType(), from, circuit, inParams, contentTypeProcessor, 
            securityDevices, 
            dao.getCorsProtocol(self, from),
            dao instanceof RESTAPIESDAO 
        );
        
    }
    
    protected List<OrderedSecurityDevice> getSecurityDevices(ConfigContext pack, 
            String referingEntityDesc, ESPK securityProfilePk) throws EntityStoreException {
        // The base broker ignores the profile and returns the shared no-security list, so every
        // method's single device yields a backend-API result.
        return noSecurity;
    }
}
