package com.fenlefen.apiportal.api.portal.model.builder;

import com.fenlefen.apiportal.api.portal.model.swagger.v11ex.Swagger;
import com.fenlefen.common.xml.SecureXML;
import com.fenlefen.coreapireg.esdao.RESTAPI;
import com.fenlefen.coreapireg.esdao.RESTAPIESDAO;
import com.fenlefen.coreapireg.esdao.RESTAPIMethod;
import com.fenlefen.coreapireg.esdao.RESTAPIMethodParameter;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.trace.Trace;
import com.fenlefen.ws.WebService;
import com.fenlefen.ws.WebServiceRepository;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Describes the web services registered in a gateway configuration in Swagger 1.1 form: the WSDL
 * services of the web service repository and the REST APIs of the REST API brokers.
 */
public class ApiGatewaySwagger11exFactory {
	private static final String WSDL_SOAP_NS = "http://schemas.xmlsoap.org/wsdl/soap/";
	private static final String WSDL_SOAP12_NS = "http://schemas.xmlsoap.org/wsdl/soap12/";

	/**
	 * One Swagger per WSDL web service: its operations are POSTs to the endpoint that its WSDL
	 * names (the base path, when the running repository holds the WSDL).
	 */
	public static List<Swagger> build(EntityStore es, String host) {
		List<Swagger> result = new ArrayList<>();
		ShorthandKeyFinder shkf = new ShorthandKeyFinder(es);
		for (Entity ws : shkf.getEntities("/[WebServiceRepository]**/[WebService]")) {
			Swagger swagger = new Swagger();
			swagger.name = ws.getStringValue("name");
			swagger.apiVersion = ws.getStringValue("version");
			swagger.resourcePath = "/" + swagger.name;
			swagger.basePath = endpoint(ws.getPK());
			Swagger.Api api = new Swagger.Api();
			api.path = "/";
			for (Entity op : shkf.getEntities(ws.getPK(), "[OperationList]/[Operation]")) {
				Swagger.Operation operation = new Swagger.Operation();
				operation.httpMethod = "POST";
				operation.nickname = op.getStringValue("bindingOperation");
				operation.summary = op.getStringValue("bindingName");
				api.operations.add(operation);
			}
			swagger.apis.add(api);
			result.add(swagger);
		}
		return result;
	}

	/**
	 * One Swagger per REST API: each method is an API path (relative to the API's path) with one
	 * operation and its input parameters.
	 */
	public static List<Swagger> build(RESTAPIESDAO dao, String host) throws EntityStoreException {
		List<Swagger> result = new ArrayList<>();
		for (RESTAPI restApi : dao.listAPIs()) {
			Swagger swagger = new Swagger();
			swagger.name = restApi.getName();
			swagger.description = restApi.getDescription();
			swagger.apiVersion = restApi.getVersion();
			swagger.resourcePath = restApi.getPath();
			swagger.basePath = host == null ? restApi.getPath() : "//" + host + restApi.getPath();
			for (RESTAPIMethod method : dao.listMethods(restApi.getPk())) {
				Swagger.Api api = new Swagger.Api();
				api.path = method.getSourcePath();
				Swagger.Operation operation = new Swagger.Operation();
				operation.httpMethod = method.getSourceHTTPMethod();
				operation.nickname = method.getName();
				operation.summary = method.getSummary();
				operation.notes = method.getNotes();
				for (RESTAPIMethodParameter p : method.getInputParams()) {
					Swagger.Parameter parameter = new Swagger.Parameter();
					parameter.name = p.name;
					parameter.description = p.description;
					parameter.paramType = p.paramType;
					parameter.dataType = p.dataType;
					parameter.required = p.required;
					parameter.allowMultiple = p.allowMultiple;
					operation.parameters.add(parameter);
				}
				api.operations.add(operation);
				swagger.apis.add(api);
			}
			result.add(swagger);
		}
		return result;
	}

	/**
	 * The SOAP address of the service's primary WSDL, or null when the running repository does
	 * not hold it.
	 */
	private static String endpoint(ESPK wsPK) {
		WebServiceRepository repository = WebServiceRepository.getInstance();
		WebService ws = repository == null ? null : repository.getWebService(wsPK);
		byte[] wsdl = ws == null ? null : ws.getPrimaryWSDL();
		if (wsdl == null) {
			return null;
		}
		try {
			Element definitions = SecureXML.createDocumentBuilderFactory().newDocumentBuilder()
					.parse(new ByteArrayInputStream(wsdl)).getDocumentElement();
			for (String ns : new String[] { WSDL_SOAP_NS, WSDL_SOAP12_NS }) {
				NodeList addresses = definitions.getElementsByTagNameNS(ns, "address");
				if (addresses.getLength() > 0) {
					return ((Element) addresses.item(0)).getAttribute("location");
				}
			}
		} catch (Exception e) {
			Trace.error("Cannot read the WSDL of web service " + wsPK + ": " + e.getMessage());
		}
		return null;
	}
}
