package com.fenlefen.dwe.http;

import com.fenlefen.circuit.Message;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.OPEventType;
import com.fenlefen.dwe.Service;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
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
 * This native module implements a Gateway Service using a Web Service
 * Plugin.
 */
public class WebServicePlugin extends HTTPPlugin
{
    public static enum ResolverMode { fromWSDL, specifiedURL };
    protected WebService ws;
    private Collection<String> paths;

    static
    {
        System.loadLibrary("HTTP");
    }

    private native void addServiceResolver(String uri);

    /**
     * Called to initialize a disposed circuit. This implementation
     * looks up the Web Service entity and resolves that into a
     * WebService object that you can access to invoke operations,
     * look at the definition etc.
     *
     * @param pack contains the entity store from which you can read
     * your configuration parameters.
     * @param obj is the reference to the entity that configures
     * this disposed element.
     * @throws EntityStoreException if anything goes wrong wiring in
     * your configuration data.
     */
    @Override
    public void configure(ConfigContext pack,Entity obj) throws EntityStoreException
    {
        // Base configuration is applied first, so a failure there stops setup before any path is
        // registered.
        super.configure(pack, obj);

        ESPK webServicePK = obj.getReferenceValue("webService");
        if (webServicePK == null || webServicePK.equals(EntityStore.ES_NULL_PK)) {
            throw new EntityStoreException("Misconfiguration: - There is no Web Service associated with Service Plugin: " + obj.describeReference("webService"));
        }

        // Without a repository instance, ws stays null and the check below rejects the
        // configuration.
        if(WebServiceRepository.getInstance() != null){
            ws = WebServiceRepository.getInstance().getWebService(webServicePK);
        }

        if(ws == null){
            throw new EntityStoreException("Misconfiguration: - Unable to load Web Service associated with Service Plugin: " + obj.describeReference("webService"));
        }

        // Paths are registered only for enabled plugins. When disabled, paths stays null.
        if (obj.getBooleanValue("enabled")) {
            paths = getPaths(ws, obj);
            for (String path : paths) {
                // Each path is registered both with the Service, mapped to this web service, and
                // with the native resolver.
                Service.getInstance().addWSURI(path,ws);
                addServiceResolver(path);
            }
        }
    }

    public static Collection<String> getPaths(WebService ws, Entity obj) throws EntityStoreException {
        // valueOf accepts only the exact names fromWSDL or specifiedURL. Any other value,
        // including different case, throws IllegalArgumentException.
        ResolverMode resolverMode = ResolverMode.valueOf(obj.getStringValue("resolverMode"));
        if(resolverMode.equals(ResolverMode.fromWSDL)){
            //Set path to relative path to resolve service from the WSDL
            return getPathsFromWSDL(ws.getWSDLDocument(), ws.getName());
        }
        // In specifiedURL mode, the single configured URL replaces every path from the WSDL.
        ArrayList<String> paths = new ArrayList<>();
        String specifiedURL = obj.getStringValue("specifiedURL");
        Trace.debug("Overriding relative path from WSDL with '" + specifiedURL + "'");
        paths.add(specifiedURL);
        return paths;
    }

    /**
     * Only SOAP operations belonging to the named service count. Duplicate relative paths are
     * dropped, keeping first-seen order.
     */
    public static Collection<String> getPathsFromWSDL(WSDLDocument doc, String serviceName) {
        Collection<String> paths = new ArrayList<>();
        List<Operation> operations = doc.getAllOperations();

        for (Operation op : operations) {
            if(op.isSOAPOperation() && serviceName.equals(op.getService().getServiceName())){
                String path = op.getRelativePath();
                if(!paths.contains(path)){
                    Trace.debug("Adding relative path '" + path + "' for operation " + op.getOperationName());
                    paths.add(path);
                }
            }
        }
        return paths;
    }

    /**
     * This method is called once a transaction has been associated
     * with this disposed object.
     *
     * @param caller is the driver protocol from which this method was called.
     * @param st is the server transaction from which you can obtain details such
     * as the header data and body from the original request.
     * @param id is the correlation context within which this method is being called.
     * @throws IOException if sending fails.
     */
    public void invokeDispose(HTTPProtocol caller,ServerTransaction st,CorrelationID id) throws IOException
    {
        StringBuffer buf = new StringBuffer();
        buf.append("Web Service '");
        buf.append(ws.getName());
        buf.append("'");
        buf.append(" {");
        Trace.debug(buf.toString());
        // The indent is undone in finally, so trace nesting stays balanced even when the
        // invocation throws.
        Trace.indentEnter();
        try {
            // The service name is recorded on the operation event before dispatch, so it is
            // present even if processing fails.
            OPEventType.instance().serviceName.set(st.getOPEvent(), ws.getName());
            super.invokeDispose(caller,null,st,id,null);
        }
        finally
        {
            Trace.indentLeave();
            Trace.debug("}");
        }
    }

    public void addMessageAttributes(Message m)
    {
        super.addMessageAttributes(m,null,null);
        // Policies reach the resolved web service through the webservice.context attribute.
        m.put("webservice.context",ws);
    }
}
