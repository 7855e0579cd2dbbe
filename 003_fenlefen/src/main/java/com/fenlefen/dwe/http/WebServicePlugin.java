/*
 * Configures an HTTP plugin bound to one web service entity and registers a native resolver for
 * each of its URL paths. configure loads the WebService from the repository and, when the entity
 * is enabled, takes the paths either from the SOAP operations in the WSDL or from one configured
 * URL. The ws field set there is later read by invokeDispose and addMessageAttributes, so
 * configure must succeed before either is called.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.circuit.Message;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.OPEventType;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.trace.Trace;
import com.fenlefen.ws.WebService;
import com.fenlefen.ws.WebServiceRepository;
import com.fenlefen.wsdl.Operation;
import com.fenlefen.wsdl.WSDLDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Process a request for a Web Service.
 */
public class WebServicePlugin extends HTTPPlugin
{
    protected WebService ws;

    static
    {
        System.loadLibrary("HTTP");
    }

    public void configure(SolutionPack pack, Entity obj) throws EntityStoreException 
    {
        // use the configuration of HTTPPlugin
        super.configure(pack, obj);

        ESPK wsid = obj.getReferenceValue("webService");
        // A missing reference and the store's null key are both treated as misconfiguration.
        if (wsid == null || wsid.equals(EntityStore.ES_NULL_PK)) {
            throw new EntityStoreException("Misconfiguration: - There is no Web Service associated with Service Plugin: " + obj.describeReference("webService"));
        }
        // If the repository has no instance, ws is not assigned here and the null check below
        // reports the failure.
        if (WebServiceRepository.getInstance() != null) ws = WebServiceRepository.getInstance().getWebService(wsid);
        if (ws == null )  {
            throw new EntityStoreException("Misconfiguration: - Unable to load Web Service associated with Service Plugin: " + obj.describeReference("webService"));
        }
		// A disabled plugin still loads its web service but registers no resolver paths.
		if (obj.getBooleanValue("enabled") == true )  {
	        Collection<String> nbp = getPaths(ws,obj);
            for(String nwb: nbp) {
            	addServiceResolver(nwb);
        	}
        }
    }
    private native void addServiceResolver(String svcUri);

    public enum ResolverMode {
        fromWSDL,
        specifiedURL
    }

    public static Collection<String> getPaths(WebService ws,Entity obj) throws EntityStoreException {
     
        // Enum.valueOf throws IllegalArgumentException for any value other than fromWSDL or
        // specifiedURL.
        ResolverMode resolverMode = ResolverMode.valueOf(obj.getStringValue("resolverMode"));
        if (resolverMode.equals(ResolverMode.fromWSDL)) {
            return getPathsFromWSDL( ws.getWSDLDocument());
        } else {
            // The configured URL replaces the relative paths from the WSDL.
            List<String> paths = new ArrayList<String>();
            String specifiedURL = obj.getStringValue("specifiedURL");
            Trace.debug("Overriding relative path from WSDL with '" + specifiedURL + "'");
            paths.add(specifiedURL);
            return paths;
        }

    } 

    /**
     * Collects one relative path per distinct SOAP operation, in first-seen order; for example,
     * paths /a, /a, /b give [/a, /b], and non-SOAP operations add nothing.
     */
    public static Collection<String> getPathsFromWSDL(WSDLDocument doc) {
        Collection<String> paths = new ArrayList<String>();
        List<Operation> ops = doc.getAllOperations();
        for(Operation op : ops) {
            if (!op.isSOAPOperation()) {
                continue;
            }
            // make sure this URL is not already in the list -- if it isn't,
            // add it).
            String path = op.getRelativePath();
            if (!paths.contains(path)) {
				Trace.debug("Adding relative path '" + path + "' for operation " + op.getOperationName());
                paths.add(path);
            }
        }
        return paths;
    }


    public void invokeDispose(HTTPProtocol protocol,ServerTransaction txn,CorrelationID id) throws IOException {
        StringBuffer buf = new StringBuffer();

        buf.append("Web Service '");
        buf.append(ws.getName());
        buf.append("'");
        buf.append(" {");
        Trace.debug(buf.toString());
        Trace.indentEnter();
        try {
            // The service name is stored on the operational event before delegating, so it is
            // recorded even if processing fails.
            OPEventType.instance().serviceName.set(txn.getOPEvent(), ws.getName());
            super.invokeDispose(protocol,null,txn,id,null);
        } finally {
            Trace.indentLeave();
            Trace.debug("}");
        }
    }

    public void addMessageAttributes(Message m)
    {
        super.addMessageAttributes(m,null,null);
        // Exposes the configured web service to later processing under the "webservice.context"
        // key.
        m.put("webservice.context",ws);
    }

}
