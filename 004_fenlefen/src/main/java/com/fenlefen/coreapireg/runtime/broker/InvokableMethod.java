/*
 * Binds one registered REST method to a policy circuit and prepares each request message before
 * handing it to that circuit. The constructor sorts the method's destination parameters by type
 * into outbound path, query, form, header and body holders. On each call, invoke() builds a
 * URI-encoding path selector, checks the source content type unless the legacy flag is set, and
 * runs processParameters. processParameters validates the inbound parameters, resolves the
 * destination URL, then evaluates the outbound parameters and publishes them on the message. For
 * HTTP routing, invoke() then appends the query string, sets the verb and headers, and reshapes
 * the body. Finally it runs the invocation engine with an inner context that yields the circuit
 * once.
 */
package com.fenlefen.coreapireg.runtime.broker;

import com.fenlefen.apiportal.runtime.broker.CorsProtocol;
import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.config.Circuit;
import com.fenlefen.coreapireg.esdao.RESTAPI;
import com.fenlefen.coreapireg.esdao.RESTAPIDestinationParameter;
import com.fenlefen.coreapireg.esdao.RESTAPIMethod;
import com.fenlefen.coreapireg.esdao.RESTAPIMethodParameter;
import com.fenlefen.coreapireg.runtime.broker.parameters.OutboundParam;
import com.fenlefen.coreapireg.runtime.broker.parameters.ParameterValidator;
import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.dwe.http.ServerTransaction;
import com.fenlefen.el.Selector;
import com.fenlefen.el.StringEncoder;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.CompoundBody;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.FormURLEncodedBody;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.mime.HeaderUtils;
import com.fenlefen.mime.Headers;
import com.fenlefen.mime.QueryStringHeaderSet;
import com.fenlefen.trace.Trace;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.uri.UriComponent;

public class InvokableMethod
{
  /**
   * Flag to determine use of legacy message content type selectors
   */
  public static final Boolean LEGACY_CT = Boolean
      .valueOf(System.getProperty("com.coreapireg.apimethod.contenttype.legacy", "false"));

  /**
   * Handed to the invocation context at construction and set on it again before each circuit call.
   */
  private final Object invocationContext;
  private final String destinationUrl;
  private final boolean httpRouting;
  private final RESTAPIMethod restMethod;
  /**
   * Not final: invoke() replaces it on every call, and processParameters reads it, so
   * processParameters depends on invoke() having run first.
   */
  private Selector<String> destPath;
  private final Circuit circuit;
  private final List<OrderedSecurityDevice> securityDevices;
  private final MessageProcessor contentTypeProcessor;

  private final Iterable<? extends RESTAPIMethodParameter> inParams;
  // Path parameters hold a single value each.
  private final Map<String, OutboundParam> outPathParams;
  /**
   * Multi-value maps: one destination name can hold several OutboundParams, and every one of them
   * is evaluated and emitted.
   */
  private final MultiValueMap outQueryParams;
  private final MultiValueMap outFormParams;
  private final MultiValueMap outHeaderParams;
  // Single selector for the body, if a parameter is bound to it.
  private OutboundParam outBodyParam = null;
  private final ParameterValidator paramValidator;
  private final CorsProtocol cors;
  /**
   * When true, path parameters are neither stored under params.path nor published as individual
   * attributes.
   */
  private final boolean psRegisteredMethod;

  public InvokableMethod(Object invocationContext, String destinationUrl, String routingType, RESTAPIMethod method,
      Circuit circuit, Iterable<? extends RESTAPIMethodParameter> inParams, MessageProcessor contentTypeProcessor,
      List<OrderedSecurityDevice> securityDevices, CorsProtocol cors, boolean psRegisteredMethod)
  {
    this.invocationContext = invocationContext;
    this.destinationUrl = destinationUrl;
    // Enum valueOf throws IllegalArgumentException for a routing type name that is not a constant;
    // only HTTP turns on URL, verb, header and body mapping.
    this.httpRouting = (RESTAPI.ROUTING_TYPE.valueOf(routingType)
        .equals(RESTAPI.ROUTING_TYPE.HTTP));
    this.restMethod = method;
    this.circuit = circuit;
    this.securityDevices = securityDevices;
    this.contentTypeProcessor = contentTypeProcessor;
    this.inParams = inParams;
    this.cors = cors;
    this.psRegisteredMethod = psRegisteredMethod;
    this.outPathParams = new HashMap<String, OutboundParam>();
    this.outQueryParams = new MultiValueMap();
    this.outFormParams = new MultiValueMap();
    this.outHeaderParams = new MultiValueMap();
    // Pre-compute out params
    for (RESTAPIDestinationParameter param : method.getDestinationParams())
    {

      // Comparisons are made on param.type, so a parameter with a null type throws
      // NullPointerException here.
      if (param.type.equals(RESTAPI.PARAM_TYPE_PATH))
      {
        // A plain map, so if two path parameters share a name, the last one wins.
        outPathParams.put(param.name, new OutboundParam(param));
      }
      else if (param.type.equals(RESTAPI.PARAM_TYPE_QUERY))
      {
        outQueryParams.put(param.name, new OutboundParam(param));
      }
      else if (param.type.equals(RESTAPI.PARAM_TYPE_FORM))
      {
        outFormParams.put(param.name, new OutboundParam(param));
      }
      else if (param.type.equals(RESTAPI.PARAM_TYPE_HEADER))
      {
        outHeaderParams.put(param.name, new OutboundParam(param));
      }
      else if (param.type.equals(RESTAPI.PARAM_TYPE_BODY))
      {
        // Assigned rather than collected, so if several body parameters exist only the last one is
        // kept.
        outBodyParam = new OutboundParam(param);
      }
      else
      {
        // Unknown types are logged and otherwise ignored, so they never reach the outbound
        // request.
        Trace.verbose("Unrecognized parameter type " + param.type);
      }
    }
    // Whether parameters not declared on the method are rejected comes from the method definition.
    this.paramValidator = new ParameterValidator(restMethod.isBlockUnspecifiedParams());

  }

  public RESTAPIMethod getRestMethod()
  {
    return this.restMethod;
  }

  public List<OrderedSecurityDevice> getSecurityDevices()
  {
    return this.securityDevices;
  }

  public CorsProtocol getCors()
  {
    return this.cors;
  }

  @Override
  public String toString()
  {
    return "{ name: \"" + this.restMethod.getName() + "\", sourcePath: \"" + this.restMethod.getSourcePath()
    + "\", httpMethod: \"" + this.restMethod.getSourceHTTPMethod() + "\", mimeType: \""
    + this.restMethod.getContentTypes() + "\"" + "}";
  }

  /**
   * Order matters here: validation runs first, then the destination URL is resolved, and only then
   * are outbound parameters mapped. The mappers read the inbound params.* entries before those
   * entries are overwritten.
   */
  private void processParameters(ServerTransaction txn, Message m) throws InvokableMethodParamException
  {
    try
    {
      // Parameter validation is done using the pre-substituted parameters.
      this.paramValidator.validate(this.inParams, m);
    }
    catch (InvokableMethodParamException e)
    {
      // The status and info are set before rethrowing so that whoever handles the exception can
      // answer with 400.
      m.put("http.response.status", 400);
      m.put("http.response.info", "Bad request");
      throw e;
    }
    if (httpRouting)
    {
      String path = destPath.substitute(m);
      if (null == path)
      {
        // substitute returns null when a path parameter cannot be resolved, and the request then
        // fails as a parameter error.
        throw new InvokableMethodParamException("Unable to resolve path parameters");
      }
      boolean isWSDL = path.contains("?WSDL");
      String destUrl = destinationUrl;
      if (isWSDL)
      {
        // Everything after ?WSDL is dropped; for example, path "/svc?WSDL&x=1" gives
        // destinationUrl + "/svc?WSDL". The match is case-sensitive, so "?wsdl" takes the else
        // branch.
        destUrl += path.substring(0, path.indexOf("?WSDL")) + "?WSDL";
      }
      else
      {
        destUrl += path;
      }
      m.put("destinationURL", destUrl);
    }
    // A copy of the inbound headers is kept, because mapDestinationHeaders later writes into the
    // http.headers set itself.
    m.put("params.in.header", cloneHeaders(m));
    // All outbound parameters are evaluated before any of them are set on the message.
    Map<String, String> outPath = mapPathParams(m);
    QueryStringHeaderSet outQuery = mapQueryParams(m);
    QueryStringHeaderSet outForm = mapFormParams(m);
    HeaderSet outHeaders = mapHeaderParams(m);

    if (!this.psRegisteredMethod)
    {
      m.put("params.path", outPath);
    }
    m.put("params.query", outQuery);
    m.put("params.form", outForm);
    m.put("params.header", outHeaders);

    if (!this.psRegisteredMethod)
    {
      // Each entry becomes its own attribute; for example, path param "id" becomes message key
      // "params.path.id".
      publishParams(m, "params.path", outPath);
    }
    publishParams(m, "params.query", outQuery);
    publishParams(m, "params.form", outForm);
    publishParams(m, "params.header", outHeaders);
  }

  private HeaderSet cloneHeaders(Message m)
  {
    return new HeaderSet(((HeaderSet) m.get("http.headers")));
  }

  private Map<String, String> mapPathParams(Message m) throws InvokableMethodParamException
  {
    Map<String, String> result = new HashMap<String, String>();
    for (Map.Entry<String, OutboundParam> ent : outPathParams.entrySet())
    {
      // The cast assumes a path parameter evaluates to a String; a collection value would throw
      // ClassCastException.
      String value = (String) ent.getValue().evaluate(m);
      // Unresolved path parameters are left out of the result.
      if (null != value)
      {
        result.put(ent.getKey(), value);
      }
    }
    return result;
  }

  private void publishParams(Message m, String suffix, Headers params)
  {
    HeaderUtils.extractHeaderAttributes(m, params, suffix);
  }

  private void publishParams(Message m, String suffix, Map<String, String> params)
  {
    for (String param : params.keySet())
    {
      // Key is suffix plus "." plus name; for example, "params.path" and "id" give
      // "params.path.id".
      m.put(suffix + "." + param, params.get(param));
    }
  }

  private QueryStringHeaderSet mapQueryParams(Message m) throws InvokableMethodParamException
  {
    // Reads the inbound query set, which processParameters replaces with the outbound set only
    // after every mapper has run.
    return mapParams(m, outQueryParams, (QueryStringHeaderSet) m.get("params.query"));
  }

  private QueryStringHeaderSet mapFormParams(Message m) throws InvokableMethodParamException
  {
    return mapParams(m, outFormParams, (QueryStringHeaderSet) m.get("params.form"));
  }

  /**
   * Unlike query and form parameters, in-bound headers not associated with a parameter are
   * dropped.
   */

  private HeaderSet mapHeaderParams(Message m) throws InvokableMethodParamException
  {
    // Inbound header parameters, read before processParameters overwrites params.header with the
    // result built here.
    HeaderSet in = (HeaderSet) m.get("params.header");
    HeaderSet h = new HeaderSet();

    for (Object mapKey : outHeaderParams.keySet())
    {

      for (Object mapVal : outHeaderParams.getCollection(mapKey))
      {
        String value = (String) ((OutboundParam) mapVal).evaluate(m);
        if (null != value)
        {
          h.setHeader((String) mapKey, value);
        }
      }
    }

    // If query copies are enabled then copy over any inbound headers that matched
    // explicit parameters.

    if (this.restMethod.isQueryParamCopy() && null != in)
    {
      // Only inbound parameters declared as headers are copied, and only by their declared names.
      // mapParams, by contrast, copies every inbound name.
      for (RESTAPIMethodParameter param : this.inParams)
      {
        if (!param.paramType.equals(RESTAPI.PARAM_TYPE_HEADER))
        {
          continue;
        }
        Iterator<String> values = in.getHeaders(param.name);
        if (values != null)
        {
          while (values.hasNext())
          {
            h.setHeader(param.name,values.next());
          }
        }
      }
    }
    return h;
  }

  private QueryStringHeaderSet mapParams(Message m, MultiValueMap outParams, QueryStringHeaderSet inParams)
      throws InvokableMethodParamException
      {
    try
    {
      QueryStringHeaderSet q = new QueryStringHeaderSet();
      // Evaluate the outbound parameters and copy over any matches
      for (Object mapKey : outParams.keySet())
      {

        for (Object mapVal : outParams.getCollection(mapKey))
        {
          // An evaluation may yield a String or a Collection; a value of any other type is
          // silently skipped.
          Object unencoded = ((OutboundParam) mapVal).evaluate(m);
          if (null != unencoded)
          {
            if (unencoded instanceof String)
            {
              // Both name and value are form-encoded, so spaces become "+"; for example, value "a
              // b&c" becomes "a+b%26c".
              q.addHeader(URLEncoder.encode((String) mapKey, "UTF-8"),
                  URLEncoder.encode((String) unencoded, "UTF-8"));
            }
            else if (unencoded instanceof Collection)
            {
              @SuppressWarnings("unchecked")
              Collection<String> valueSet = (Collection<String>) unencoded;
              for (String s : valueSet)
              {
                // Each element becomes a separate entry under the same name; for example, tags=[x,
                // y] yields tags=x and tags=y.
                q.addHeader(URLEncoder.encode((String) mapKey, "UTF-8"), URLEncoder.encode(s, "UTF-8"));
              }
            }
          }
        }
      }

      // If query copies are enabled then copy over all inbound parameters
      if (this.restMethod.isQueryParamCopy() && null != inParams)
      {
        // Inbound names and values are URL-encoded before copying.
        QueryStringHeaderSet encodedParams = new QueryStringHeaderSet();

        // Inbound names are re-encoded here, because mapDestinationURLParams later joins names and
        // values without further encoding.
        Iterator<String> names = inParams.getHeaderNames();
        while(names.hasNext()){
          String name = names.next();
          if(name == null){
            continue;
          }
          Iterator<String> values = inParams.getHeaders(name);
          if (values != null)
          {
            while (values.hasNext())
            {
              encodedParams.addHeader(URLEncoder.encode(name, "UTF-8"), URLEncoder.encode(values.next(), "UTF-8"));
            }
          }
        }
        // Copied inbound entries are appended after the explicit outbound ones, so a name present
        // in both appears twice.
        q.add(encodedParams);
      }

      return q;
    }
    catch (UnsupportedEncodingException uec)
    {
      // Java platforms are required to support UTF-8.
      throw new InvokableMethodParamException("UTF-8 must be supported");
    }
      }

  private void mapContentType(Message m) throws InvokableMethodException, InvokableMethodParamException
  {
    // At this point params.form already holds the outbound form set built by processParameters.
    QueryStringHeaderSet formParams = (QueryStringHeaderSet) m.get("params.form");
    Body b = (Body) m.get("content.body");
    // In CUSTOM mode, the body comes from the body parameter when one exists and a Content-Type
    // header is present. Otherwise a body whose type does not match the destination type is
    // replaced with an empty one of that type.
    if (RESTAPIMethod.COPY_CONTENT_TYPE.CUSTOM.name().equals(restMethod.getCopyContentType()))
    {
      // These are the destination headers, since invoke() stores them before calling this method,
      // so a header parameter can set the outbound Content-Type.
      String destContentType = (String) ((HeaderSet) m.get("http.headers")).get("Content-Type");
      if ((null != outBodyParam) && (!StringUtils.isEmpty(destContentType)))
      {
        // Build the outbound body from the body parameter
        HeaderSet headers = new HeaderSet();
        headers.setHeader("Content-Type", destContentType);
        m.put(
            "content.body",
            Body.create(headers, new ContentType(ContentType.Authority.MIME, destContentType),
                new ByteArrayContentSource(StringUtils.defaultString((String) outBodyParam.evaluate(m)).getBytes())));
      }
      else if (null == b
          || (null != b && !b.getContentType().getType().equals(restMethod.getDestinationContentType())))
      {
        HeaderSet headers = new HeaderSet();
        headers.setHeader("Content-Type", restMethod.getDestinationContentType());
        m.put(
            "content.body",
            Body.create(headers, new ContentType(ContentType.Authority.MIME, restMethod.getDestinationContentType()),
                new ByteArrayContentSource(("").getBytes())));
      }
    }
    else if (formParams.size() == 0 && null == outBodyParam && (null != b)
        && (FormURLEncodedBody.CT_APPLICATION_FORM_URL_ENCODED.equals(b.getContentType()))
        && !restMethod.isQueryParamCopy())
    {
      // Replace the form body with an empty form
      m.put("content.body", FormURLEncodedBody.createBody());
    }
    else if ((!(b instanceof CompoundBody)) && (formParams.size() > 0)
        && ("application/x-www-form-urlencoded".equals(restMethod.getDestinationContentType())))
    {
      // A form-encoded body is built from the mapped form parameters only when the destination
      // expects form encoding and the current body is not multipart.
      m.put("content.body",
          new FormURLEncodedBody(null, FormURLEncodedBody.CT_APPLICATION_FORM_URL_ENCODED, formParams, false));
    }

  }

  /**
   * Returns true when checking is disabled. A CircuitAbortException is logged and turned into
   * false, which invoke() reports as an InvokableMethodException.
   */
  public boolean checkContentType(Message m)
  {
    if (!restMethod.isCheckSourceContentTypes())
    {
      return true;
    }
    try
    {
      // No circuit is passed; the processor's boolean result is used directly as the verdict.
      return this.contentTypeProcessor.invoke(null, m);
    }
    catch (CircuitAbortException e)
    {
      Trace.error(e);
      return false;
    }
  }

  private String mapDestinationURLParams(Message m)
  {
    String apiManagerQueryStringPassThrough = null;
    try
    {
      // Looked up on every call, so changing the property affects requests without a rebuild.
      apiManagerQueryStringPassThrough = System.getProperty("api.manager.querystring.passthrough");
    }
    catch (Exception ex)
    {
      Trace.error("Unable to read api.manager.querystring.passthrough property", ex);
    }
    if (apiManagerQueryStringPassThrough != null && apiManagerQueryStringPassThrough.equals("true"))
    {
      // In pass-through mode the raw inbound query is appended unchanged and the mapped query
      // parameters are ignored; the request URI is assumed present.
      URI uri = (URI) m.get("http.request.uri");
      String queryString = uri.getRawQuery();
      String destURL = (String) m.get("destinationURL");
      return (null == queryString || queryString.isEmpty() ? destURL : (destURL + "?" + queryString));
    }
    QueryStringHeaderSet params = (QueryStringHeaderSet) m.get("params.query");
    String queryParams = null;
    if (null != params)
    {
      StringBuilder b = new StringBuilder();
      String sep = "";
      Iterator<String> names = params.getHeaderNames();
      while(names.hasNext()){
        String name = names.next();
        if(name == null){
          continue;
        }
        Iterator<String> values = params.getHeaders(name);
        if (values != null)
        {
          while (values.hasNext())
          {
            // Names and values were already encoded in mapParams, so they are joined as they are;
            // for example, a=1, a=2, b=3 gives "a=1&a=2&b=3".
            b.append(sep).append(name);
            sep = "&";
            b.append("=").append(values.next());
          }
        }
      }
      queryParams = b.toString();
    }

    String destURL = (String) m.get("destinationURL");
    if ((queryParams != null) && (!queryParams.isEmpty()))
    {
      URL url = null;
      try
      {
        // The URL is parsed only to see whether it already has a query; if it is malformed, the
        // error is logged and "?" is used.
        url = new URL(destURL);
      }
      catch (MalformedURLException e)
      {
        Trace.error("Invalid destination URL property", e);
      }
      // Does url already have a query string? If so use '&' as a separator else '?'
      destURL += (url != null && url.getQuery() != null ? "&" : "?") + queryParams;
    }
    return destURL;
  }

  /**
   * Writes mapped header parameters into the transaction's own header set, creating one if it is
   * absent, and returns that set.
   */
  private HeaderSet mapDestinationHeaders(Message m)
  {
    HeaderSet outHeaders = (HeaderSet)m.get("params.header");
    HeaderSet txnHeaders = (HeaderSet)m.get("http.headers");
    if (null == txnHeaders)
    {
      txnHeaders = new HeaderSet();
    }
    Iterator<String> names = outHeaders.getHeaderNames();
    while(names.hasNext()){
      String name = names.next();
      if(name == null){
        continue;
      }
      Iterator<String> values = outHeaders.getHeaders(name);
      if (values != null)
      {
        // Only the first value for each name is taken, so extra values of a multi-valued header
        // parameter are dropped.
        txnHeaders.setHeader(name, values.next());
      }
    }
    return txnHeaders;
  }

  /**
   * Returns null when the circuit run succeeds and the circuit-failure shunt otherwise. Throws if
   * the content type is rejected or the parameters are invalid.
   */
  public ApiShunt invoke(ServerTransaction txn, Message m, MessageProcessor lastChance, String path)
      throws InvokableMethodException, InvokableMethodParamException
      {
    ApiShunt rc = null;
    // The path selector is built per call and URI-encodes each substituted value.
    destPath = new Selector<String>(restMethod.getDestPath(), String.class, new StringEncoder()
        {
      public String encode(String inStr)
      {
        // Encodes each value as a single path segment, so a "/" or a space in a parameter is
        // percent-encoded rather than read as path structure.
        return UriComponent.encode(inStr, UriComponent.Type.PATH_SEGMENT);
      }
        });
    if (LEGACY_CT || checkContentType(m))
    {
      // Process the inbound parameters first, as they may supply path parameters.
      processParameters(txn, m);

      if (httpRouting)
      {
        // Append the destination query parameters.
        m.put("destinationURL", mapDestinationURLParams(m));
        // A destination method of "*" keeps the inbound verb; any other value replaces it.
        m.put("http.request.verb", "*".equals(restMethod.getDestHTTPMethod()) ? (String) m.get("http.request.verb")
            : restMethod.getDestHTTPMethod());
        m.put("http.headers", mapDestinationHeaders(m));

        // Runs after the headers are stored, because the CUSTOM branch reads Content-Type from
        // them.
        mapContentType(m);
      }
      InvocationContext ic = new BrokerInvocationContext(this, lastChance);
      // Any engine result other than 2 is logged and reported through the failure shunt instead of
      // an exception.
      if (InvocationEngine.processMessage(ic, m) != 2)
      {
        Trace.error("policy check failed");
        rc = ApiShunt.invokableMethodCircuitFailure;
      }
    }
    else
    {
      throw new InvokableMethodException("Content-type checking failed");
    }
    return rc;
      }

  /**
   * Yields the method's circuit exactly once, then null, so each invocation runs a single circuit.
   * The finished flag lives per context instance, and invoke() creates a fresh one each call.
   */
  private class BrokerInvocationContext extends InvocationContext
  {

    boolean finished = false;

    BrokerInvocationContext(Object context, MessageProcessor processor)
    {
      super(context, processor);
    }

    @Override
    public void preCircuitCall(Circuit c, Message m)
    {
      removeCorsRequestHeaders(m);
      // The outer method's invocation context is set again before each circuit call.
      super.setContext(InvokableMethod.this.invocationContext);
      if (!"*".equals(InvokableMethod.this.restMethod.getDestHTTPMethod()))
      {
        // Mirrors the verb rule in invoke(): with "*" the inbound http.request.method is left
        // untouched.
        m.put("http.request.method", InvokableMethod.this.restMethod.getDestHTTPMethod());
      }
    }

    @Override
    public Circuit getNext(Message m)
    {
      if (!this.finished)
      {
        this.finished = true;
        return InvokableMethod.this.circuit;
      }
      return null;
    }

    /* Remove all our local CORS request headers */
    private void removeCorsRequestHeaders(Message m)
    {
      // The header set is assumed present; matching names are removed through the iterator, so the
      // set itself changes.
      HeaderSet headers = (HeaderSet) m.get("http.headers");

      Iterator<String> it = headers.getHeaderNames();
      while(it.hasNext()){
        String header = it.next();
        if(HeaderConstants.REQUEST_HEADERS.contains(header)){
          it.remove();
        }
      }
    }
  }
}
