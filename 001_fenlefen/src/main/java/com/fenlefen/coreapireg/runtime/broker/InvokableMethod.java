package com.fenlefen.coreapireg.runtime.broker;

import com.fenlefen.apiportal.runtime.broker.CorsProtocol;
import com.fenlefen.apiportal.runtime.broker.parameters.ParameterValidator;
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
import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.dwe.http.ServerTransaction;
import com.fenlefen.el.Selector;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.FormURLEncodedBody;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.mime.HeaderUtils;
import com.fenlefen.mime.Headers;
import com.fenlefen.mime.QueryStringHeaderSet;
import com.fenlefen.trace.Trace;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.StringUtils;

/**
 * Represents a registered method that can be invoked.
 * <p>
 * It is used to avoid re-instantiating the complicated objects that can be pre-instantiated
 * upon service deployment. It ensures that the resolution of parameters can be done by leveraging
 * objects that are configured once and for all.
 * </p>
 *
 */
public class InvokableMethod {

	/**
	 * The entity stored in the context
	 */
	private final Object invocationContext;

	/**
	 * The validator used on parameters to ensure their values comply with their data type
	 */
	private final ParameterValidator paramValidator;

	/**
	 * The URL where requests are to be sent, used only for HTTP routing
	 */
	private final String destinationUrl;

	/**
	 * Request path where the method is to be called as a selector with placeholders
	 */
	private Selector<String> destPath;

	/**
	 * Indicates whether the registered method uses HTTP routing
	 */
	private final boolean httpRouting;

	/**
	 * The REST method object that contains the definition of the actual method that must be exposed to the world
	 */
	private final RESTAPIMethod restMethod;

	/**
	 * The actual backend in which the request must be forwarded.
	 */
	private final Circuit circuit;

	/**
	 * An ordered list of the security devices that must run in order to authorize the incoming request
	 */
	private final List<OrderedSecurityDevice> securityDevices;

	/**
	 * The filter that runs content-type checks
	 */
	private final MessageProcessor contentTypeProcessor;

	/**
	 * Dynamically generated objects that represent input parameters of the REST method
	 */
	private final Iterable<? extends RESTAPIMethodParameter> inParams;

	/**
	 * Map of the outbound parameters whose values will be derived from inbound parameters
	 */
	private final Map<String, OutboundParam> outPathParams;

	/**
	 * Map of the outbound parameters whose values will be derived from inbound parameters
	 */
	private final MultiValueMap outQueryParams;

	/**
	 * Map of the outbound parameters whose values will be derived from inbound parameters
	 */
	private final MultiValueMap outFormParams;

	/**
	 * Map of the outbound parameters whose values will be derived from inbound parameters
	 */
	private final MultiValueMap outHeaderParams;

	/**
	 * Outbound body parameter.
	 */
	private OutboundParam outBodyParam = null;

	/**
	 * The CORS protocol if the parent API has it enabled.
	 */
	private final CorsProtocol cors;

	/**
	 * Stores whether the registered method is a POJO sub-class
	 */
	private final boolean psRegisteredMethod;

	/**
	 * The simple constructor stores the entity that represents the registered method
	 *
	 *
	 * @param entity the entity that represents the registered method
	 * @param circuit the circuit that represents the backend
	 * @param inParams dynamically generated objects representing method's parameters
	 * @param contentTypeProcessor the filter that enforces the content-type
	 * @param securityDevices an ordered list of the filters that authorize the incoming requests
	 * @param cors the actual CORS protocol to use if any, null otherwise
	 * @param psRegisteredMethod true indicates that the registered method is a POJO class, false indicates an
	 * invokable endpoint
	 */
	public InvokableMethod(Object entity, String destinationUrl, String routingType, RESTAPIMethod method,
			Circuit circuit, Iterable<? extends RESTAPIMethodParameter> inParams, MessageProcessor contentTypeProcessor,
			List<OrderedSecurityDevice> securityDevices, CorsProtocol cors, boolean psRegisteredMethod) {
		this.invocationContext = entity;
		this.destinationUrl = destinationUrl;
		// valueOf accepts only an exact ROUTING_TYPE constant name; any other string throws
		// IllegalArgumentException and a null one throws NullPointerException, so construction
		// fails.
		this.httpRouting = RESTAPI.ROUTING_TYPE.valueOf(routingType).equals(RESTAPI.ROUTING_TYPE.HTTP);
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

		// Destination parameters are sorted by type once at deployment. Path params live in a
		// plain map, so a repeated name keeps only the last; query, form and header maps keep
		// every duplicate.
		for (RESTAPIDestinationParameter param : method.getDestinationParams()) {
			if (param.type.equals(RESTAPI.PARAM_TYPE_PATH)) {
				this.outPathParams.put(param.name, new OutboundParam(param));
			} else if (param.type.equals(RESTAPI.PARAM_TYPE_QUERY)) {
				this.outQueryParams.put(param.name, new OutboundParam(param));
			} else if (param.type.equals(RESTAPI.PARAM_TYPE_FORM)) {
				this.outFormParams.put(param.name, new OutboundParam(param));
			} else if (param.type.equals(RESTAPI.PARAM_TYPE_HEADER)) {
				this.outHeaderParams.put(param.name, new OutboundParam(param));
			} else if (param.type.equals(RESTAPI.PARAM_TYPE_BODY)) {
				// Only one body parameter is kept; a later body definition replaces an earlier
				// one.
				this.outBodyParam = new OutboundParam(param);
			} else {
				// Parameters of an unknown type are traced and then dropped from every outbound
				// map.
				Trace.verbose("Unrecognized parameter type " + param.type);
			}
		}

		// The validator is built once here and reused for every request to this method.
		this.paramValidator = new ParameterValidator(restMethod.isBlockUnspecifiedParams());
	}

	/**
	 * Returns the REST method object that contains the definition of the actual method that must be exposed to the
	 * world
	 * 
	 * @return the REST method definition
	 */
	public RESTAPIMethod getRestMethod() {
		return this.restMethod;
	}

	public List<OrderedSecurityDevice> getSecurityDevices() {
		return this.securityDevices;
	}

	public CorsProtocol getCors() {
		return cors;
	}

	/**
	 * Returns a string representation of the method
	 * <p>
	 * The returned string is meant to be a JSON snippet that can be used in log or tracing operations
	 * </p>
	 * 
	 * @return a JSON-formatted snippet that contains attributes of the method
	 */
	@Override
	public String toString() {
		return "{ name: \"" + this.restMethod.getName() + "\", sourcePath: \"" + this.restMethod.getSourcePath()
				+ "\", httpMethod: \"" + this.restMethod.getSourceHTTPMethod() + "\" }";
	}

	/**
	 * Ensures that the input parameters are valid according their definition and maps their value in the message
	 * 
	 * @param txn the current transaction with the client
	 * @param m the message that encloses the request
	 */
	private void processParameters(ServerTransaction txn, Message m) throws InvokableMethodException {
		// Validation runs before anything in the message is rewritten, so a rejected request
		// leaves the message attributes untouched.
		paramValidator.validate(this.inParams, m);
		// resolve the destinationURL with path parameters
		if (this.httpRouting) {
			// destPath is assigned at the start of invoke, which must run before this method.
			String path = destPath.substitute(m);
			if (null == path) {
				throw new InvokableMethodException("Unable to resolve path parameters");
			}
			try {
				//if the URI has a query param we append later, if it has WSDL in URL we leave it untouched
				boolean isWSDL = path.contains("?WSDL");
				String destUrl = this.destinationUrl;
				if(isWSDL) {
					// The "?WSDL" suffix is appended after encoding because the encoder would turn
					// '?' into %3F. Text after the first "?WSDL" is dropped, e.g. "/svc?WSDL"
					// gives destinationUrl + "/svc?WSDL".
					destUrl = destUrl + URLPathEncoder.encode(path.substring(0, path.indexOf("?WSDL"))) + "?WSDL";
				} else {
				  destUrl = destUrl + URLPathEncoder.encode(path);
				}
				 // This URL has no query string yet; invoke appends params.query to it later.
				 m.put("destinationURL", destUrl);
			} catch (UnsupportedEncodingException ex) {
				Trace.debug("error encoding path parameters", ex);
				throw new InvokableMethodException("Error encoding path parameters");
			}
		}

		// The inbound headers are kept under their own name because invoke later replaces
		// http.headers with the outbound set.
		m.put("params.in.header", cloneHeaders(m));

		// The mappers read the inbound params.query, params.form and params.header, so they must
		// run before the puts below overwrite those keys with outbound sets.
		Map<String, String> outPath = mapPathParams(m);
		QueryStringHeaderSet outQuery = mapQueryParams(m);
		QueryStringHeaderSet outForm = mapFormParams(m);
		HeaderSet outHeaders = mapHeaderParams(m);

		// For a registered POJO method, params.path is neither stored nor published.
		if(!psRegisteredMethod)
			m.put("params.path", outPath);
		m.put("params.query", outQuery);
		m.put("params.form", outForm);
		m.put("params.header", outHeaders);

		if (!psRegisteredMethod) {
			publishParams(m, "params.path", outPath);
		}
		publishParams(m, "params.query", outQuery);
		publishParams(m, "params.form", outForm);
		publishParams(m, "params.header", outHeaders);
	}

	/**
	 * Copies the request headers, so that later changes to the copy do not alter the actual http headers
	 * 
	 * @param m of type Message
	 * @return HeaderSet
	 */
	private HeaderSet cloneHeaders(Message m) {
		return new HeaderSet((HeaderSet) m.get("http.headers"));
	}

	/**
	 * Optional path params that resolve to null are left out of the map; a required one that is
	 * empty throws from evaluate.
	 */
	private Map<String, String> mapPathParams(Message m) throws InvokableMethodException {
		Map<String, String> result = new HashMap<String, String>();
		for (Map.Entry<String, OutboundParam> ent : outPathParams.entrySet()) {
			String value = ent.getValue().evaluate(m);
			if (null != value) {
				result.put(ent.getKey(), value);
			}
		}
		return result;
	}

	/**
	 * Publishes the headers of the set as message attributes without any encoding.
	 * @param m The message to publish extracted params to.
	 * @param suffix The suffix of the variable that should be generated
	 * @param params The set of headers that should be extracted as variables
	 */
	private void publishParams(Message m, String suffix, Headers params) {
		HeaderUtils.extractHeaderAttributes(m, params, suffix);
	}

	/**
	 * Regular publish, no extract needed. Used for params.path
	 * 
	 * @param m the message that represents the request and response
	 * @param suffix the name given to the parameter in the resulting message
	 * @param params parameter map containing the parameter
	 */
	private void publishParams(Message m, String suffix, Map<String, String> params) {
		// Each entry is published as "params.path.<name>", e.g. id=7 gives params.path.id = "7".
		for (String param : params.keySet()) {
			m.put(suffix + "." + param, params.get(param));
		}
	}

	private QueryStringHeaderSet mapQueryParams(Message m) throws InvokableMethodException {
		return mapParams(m, this.outQueryParams, (QueryStringHeaderSet) m.get("params.query"));
	}

	private QueryStringHeaderSet mapFormParams(Message m) throws InvokableMethodException {
		return mapParams(m, this.outFormParams, (QueryStringHeaderSet) m.get("params.form"));
	}

	private HeaderSet mapHeaderParams(Message m) throws InvokableMethodException {

		// This is still the inbound header set, read before processParameters replaces it.
		HeaderSet in = (HeaderSet) m.get("params.header");
		HeaderSet h = new HeaderSet();
		for (Object mapKey : outHeaderParams.keySet()) {
			for (Object mapVal : outHeaderParams.getCollection(mapKey)) {
				String value = ((OutboundParam) mapVal).evaluate(m);
				if (null != value) {
					h.setHeader((String) mapKey, value);
				}
			}
		}
		// The query-param-copy flag also drives header copying. Only headers declared as inbound
		// header params are copied, and they are set after the configured ones.
		if (restMethod.isQueryParamCopy() && null != in) {
			for (RESTAPIMethodParameter param : this.inParams) {
				if (!param.paramType.equals(RESTAPI.PARAM_TYPE_HEADER)) {
					continue;
				}
				Iterator<String> values = in.getHeaders(param.name);

				if (values != null) {
					while (values.hasNext()) {
						// input header values are copied unencoded
						String str = values.next();
						h.setHeader(param.name, str);
					}

				}
			}
		}
		return h;
	}

	/**
	 * Names and values are URL-encoded as ISO-8859-1, e.g. "a b&c" becomes "a+b%26c".
	 */
	private QueryStringHeaderSet mapParams(Message m, MultiValueMap outParams, QueryStringHeaderSet inParams)
			throws InvokableMethodException {
		try {
			QueryStringHeaderSet q = new QueryStringHeaderSet();
			for (Object mapKey : outParams.keySet()) {
				for (Object mapVal : outParams.getCollection(mapKey)) {
					String unencoded = ((OutboundParam) mapVal).evaluate(m);
					if (null != unencoded) {
						q.addHeader(URLEncoder.encode((String) mapKey, "ISO-8859-1"), URLEncoder.encode(unencoded, "ISO-8859-1"));
					}
				}
			}
			// When copying is on, every inbound parameter is forwarded, not just the declared
			// ones, and it is added after the mapped values.
			if (restMethod.isQueryParamCopy() && null != inParams) {
				QueryStringHeaderSet encodedParams = new QueryStringHeaderSet();
				for(Iterator<String> names = inParams.getHeaderNames(); names.hasNext();) {
					String name = names.next();
					if(name == null) continue;
					Iterator<String> values = inParams.getHeaders(name);
					if(values != null) {
						while(values.hasNext()) {
							encodedParams.addHeader(URLEncoder.encode(name, "ISO-8859-1"), URLEncoder.encode(values.next(), "ISO-8859-1"));
						}
					}
				}
				q.add(encodedParams);
			}
			return q;
		} catch (UnsupportedEncodingException uec) {
			// ISO-8859-1 is a charset every JVM must support, so this branch is not expected to
			// run.
			throw new InvokableMethodException("ISO8859-1 holds up the internet and must be supported");
		}
	}

	/*
	 * Sets up the outgoing body according to the destination content type and the form and body parameters.
	 */
	private void mapContentType(Message m) throws InvokableMethodException {
		// This is the outbound form set that processParameters stored under params.form.
		QueryStringHeaderSet formParams = (QueryStringHeaderSet) m.get("params.form");
		Body b = (Body) m.get("content.body");
		if (RESTAPIMethod.COPY_CONTENT_TYPE.CUSTOM.name().equals(restMethod.getCopyContentType())) {
			// At this point http.headers already holds the mapped destination headers.
			String destContentType = (String) ((HeaderSet) m.get("http.headers")).get("Content-Type");
			if ((null != outBodyParam) && !StringUtils.isEmpty(destContentType)) {
				HeaderSet headers = new HeaderSet();
				headers.setHeader("Content-Type", destContentType);
				// The body parameter's text is turned into bytes with the platform default
				// charset.
				m.put("content.body", Body.create(headers, new ContentType(ContentType.Authority.MIME, destContentType), 
				new ByteArrayContentSource(StringUtils.defaultString(outBodyParam.evaluate(m)).getBytes())));
			}
			else if (b == null || (b != null && !b.getContentType().getType().equals(restMethod.getDestinationContentType()))) {
				HeaderSet headers = new HeaderSet();
				headers.setHeader("Content-Type", restMethod.getDestinationContentType());
				// Without a body parameter or a destination Content-Type, a missing body, or one
				// of another type, becomes an empty body of the destination content type.
				m.put("content.body", Body.create(headers, new ContentType(ContentType.Authority.MIME, restMethod.getDestinationContentType()),
				 new ByteArrayContentSource("".getBytes())));
			}
		} else if (formParams.size() == 0 && null == this.outBodyParam && null != b
				&& FormURLEncodedBody.CT_APPLICATION_FORM_URL_ENCODED.equals(b.getContentType())
				&& !restMethod.isQueryParamCopy()) {
			// An inbound form body is replaced when no form or body params map into it and copying
			// is off, so its fields are not forwarded.
			m.put("content.body", FormURLEncodedBody.createBody());
		} else if (formParams.size() > 0 && "application/x-www-form-urlencoded".equals(restMethod.getDestinationContentType())) {
			// Form params become the body only when the destination content type is
			// form-urlencoded; otherwise the body stays as it is.
			m.put("content.body", new FormURLEncodedBody(null, FormURLEncodedBody.CT_APPLICATION_FORM_URL_ENCODED, formParams, false));
		}
	}

	private void checkContentType(Message m) throws InvokableMethodException {
		// The whole check is skipped unless the method enables source content-type checks.
		if (!restMethod.isCheckSourceContentTypes()) {
			return;
		}
		boolean pass = true;
		try {
			pass = contentTypeProcessor.invoke(null, m);
		} catch (CircuitAbortException e) {

			Trace.error(e);
			pass = false;
		} finally {
			if (!pass) {
				throw new InvokableMethodException("Content-type checking failed");
			}
		}
	}

	/**
	 * Takes the params.query variables and maps them to the destinationUrl for RESTAPI.ROUTING_TYPE.HTTP routing
	 */
	private String mapDestinationURLParams(Message m) {
		// The values are already URL-encoded by mapParams, so they are appended raw.
		QueryStringHeaderSet params = (QueryStringHeaderSet) m.get("params.query");
		String queryParams = null;
		if (null != params) {
			StringBuilder b = new StringBuilder();
			String sep = "";
			for(Iterator<String> names = params.getHeaderNames(); names.hasNext();) {
				String name = names.next();
				if(name == null) continue;
				Iterator<String> values = params.getHeaders(name);
				if(values != null) {
					b.append(sep).append(name);
					sep = "&";
					// Only the first value of each name is used, e.g. a=1&b=x+y from a={1,2}, b={x
					// y}.
					String str = values.next();
					b.append("=").append(str);
				}
			}
			queryParams = b.toString();
		}
		String destURL = (String) m.get("destinationURL");
		// With no query params the destination URL is returned unchanged, without a trailing "?".
		return (null != queryParams && !queryParams.isEmpty()) ? destURL + "?" + queryParams : destURL;
	}

	/**
	 * Takes the outgoing headers and maps them to the transaction headers
	 */
	private HeaderSet mapDestinationHeaders(Message m) {
		HeaderSet outHeaders = (HeaderSet) m.get("params.header");
		HeaderSet txnHeaders = (HeaderSet) m.get("http.headers");

		// A message without http.headers gets a fresh set, so the outbound headers still have
		// somewhere to go.
		if (null == txnHeaders) {
			txnHeaders = new HeaderSet();
		}

		for (Iterator<String> names = outHeaders.getHeaderNames(); names.hasNext();) {
		  String name = names.next();
			if(name == null) continue;
			Iterator<String> values = outHeaders.getHeaders(name);
			// Only the first value of each outbound header is applied to the transaction headers.
			if(values != null) txnHeaders.setHeader(name, values.next());
		}
		return txnHeaders;
	}

	/**
	 * Invokes the circuit of the backend
	 * <p>
	 * Request and response messages are processed by the circuit.
	 * </p>
	 * 
	 * @param txn Current transaction with the client
	 * @param m Instance of the message that contains the request and that will eventually contain the response
	 */
	public void invoke(ServerTransaction txn, Message m, MessageProcessor lastChance, String path)
			throws InvokableMethodException {
		// processParameters substitutes this selector, so it has to be assigned before that call.
		destPath = new Selector(restMethod.getDestPath(), String.class);
		// Content type is checked before parameters, so a rejected type fails before any
		// attributes are rewritten.
		checkContentType(m);
		processParameters(txn, m);

		if (this.httpRouting) {

			m.put("destinationURL", mapDestinationURLParams(m));
			// "*" keeps the client's own verb; any other value replaces it.
			m.put("http.request.verb", "*".equals(restMethod.getDestHTTPMethod()) ? (String) m.get("http.request.verb")
					: restMethod.getDestHTTPMethod());
			m.put("http.headers", mapDestinationHeaders(m));

			// the body is set up after the headers have been mapped
			mapContentType(m);
		}

		InvocationContext ic = new BrokerInvocationContext(this, lastChance);
		// Any result other than 2 is only traced; invoke still returns normally.
		if (InvocationEngine.processMessage(ic, m) != 2) {
			Trace.error("policy check failed");
		}
	}

	/**
	 * Supplies exactly one circuit, the backend, and prepares the message just before it runs.
	 */
	private class BrokerInvocationContext extends InvocationContext {

		boolean finished;

		BrokerInvocationContext(Object context, MessageProcessor fh) {
			super(context, fh);
			finished = false;
		}

		@Override
		public void preCircuitCall(Circuit c, Message m) {
			// CORS request headers are stripped so they are not forwarded to the backend.
			removeCorsRequestHeaders(m);

			setContext(invocationContext);
			if (!"*".equals(restMethod.getDestHTTPMethod())) {
				m.put("http.request.method", restMethod.getDestHTTPMethod());
			}
		}

		@Override
		public Circuit getNext(Message m) {
			// The first call returns the backend circuit and every later call returns null, ending
			// the run.
			if (!finished) {
				finished = true;
				return circuit;
			}
			return null;
		}

		/**
		 * Removes the CORS request headers from the http headers
		 */
		private void removeCorsRequestHeaders(Message m) {
			HeaderSet headers = (HeaderSet) m.get("http.headers");
			// Removal goes through the name iterator so the loop can keep walking the same set.
			for (Iterator<String> it = headers.getHeaderNames(); it.hasNext();) {
				String header = it.next();
				if (CorsProtocol.REQUEST_HEADERS.contains(header))
					it.remove();
			}
		}
	}
}
