package com.fenlefen.client.manager.actions.services;

import com.fenlefen.client.policy.Util;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.rr.DefaultContentRetriever;
import com.fenlefen.rr.RemoteResource;
import com.fenlefen.rr.ResourceRepository;
import com.fenlefen.rr.ResourceResult;
import com.fenlefen.rr.es.ESResourceDAO;
import com.fenlefen.rr.util.DefaultCommitHandler;
import com.fenlefen.ws.OperationList;
import com.fenlefen.ws.ResourceCache;
import com.fenlefen.ws.WSResourceSetCache;
import com.fenlefen.wsdl.Service;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.wsdl.Port;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;

/**
 * Imports the web services of a WSDL into the configuration: the WSDL and the documents it refers
 * to go into the resource repository, each of its services becomes a web service entity of the
 * group with its operations, a generated policy whose first filter is a web service filter of
 * that service, and a listener on each given transport running that policy.
 */
public class AddWebServiceServletProcessor {
    private final EntityStore es;
    private String generatedCircuitsLoc;
    private final List<Entity> created = new ArrayList<Entity>();
    private final Map<String, String> endpoints = new HashMap<String, String>();

    public AddWebServiceServletProcessor(EntityStore es) {
        this.es = es;
    }

    /**
     * The shorthand path of the container under which each service gets a container of its
     * generated policy.
     */
    public void setGeneratedCircuitsLoc(String loc) {
        generatedCircuitsLoc = loc;
    }

    /**
     * Imports the WSDL at the URL, waiting at most timeoutSecs for each document, and adds its
     * services to the group with a listener under each of the transports. A service whose name is
     * taken fails the import before anything is stored.
     */
    public void addWebService(Entity group, String wsdlURL, List<ESPK> deploymentPKs, final int timeoutSecs) throws EntityStoreException {
        ResourceRepository rm = new ResourceRepository();
        rm.init(new ESResourceDAO(es));
        rm.setContentRetriever(new DefaultContentRetriever() {
            public RemoteResource getResource(URI context, URI uri, Properties connectionDetails) {
                URI absolute = (context != null && !uri.isAbsolute()) ? context.resolve(uri) : uri;
                try {
                    URLConnection c = absolute.toURL().openConnection();
                    c.setConnectTimeout(timeoutSecs * 1000);
                    c.setReadTimeout(timeoutSecs * 1000);
                    try (InputStream in = c.getInputStream()) {
                        return new RemoteResource(absolute, in.readAllBytes(), null);
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException("Cannot retrieve " + absolute, e);
                }
            }
        });
        ResourceResult res = rm.syncResource(wsdlURL);
        WSResourceSetCache wsdl = new WSResourceSetCache();
        wsdl.init(new ResourceCache(rm), res.resourceSet);
        // Each create below fails on a name its siblings already hold, so a service whose web
        // service, policy container or listener exists is refused before anything is stored.
        ShorthandKeyFinder shkf = new ShorthandKeyFinder(es);
        for (Service svc : wsdl.getWSDLDocument().getWebServices()) {
            String name = ShorthandKeyFinder.escapeFieldValue(svc.getServiceName());
            boolean taken = shkf.getEntity(group.getPK(), "[WebService]name=" + name) != null
                    || shkf.getEntity(es.getRootPK(), generatedCircuitsLoc + "/[CircuitContainer]name=" + name) != null;
            for (ESPK transport : deploymentPKs)
                taken |= shkf.getEntity(transport, "[WebServicePlugin]name=" + name) != null;
            if (taken)
                throw new EntityStoreException("A service named '" + svc.getServiceName() + "' exists already");
        }
        rm.commit(new DefaultCommitHandler().getNewVersions(res.versionables));

        Entity policies = Util.touchPath(es, es.getRootPK(), generatedCircuitsLoc);
        for (Service svc : wsdl.getWSDLDocument().getWebServices()) {
            String name = svc.getServiceName();
            Entity ws = EntityStoreDelegate.create(es, group.getPK(), "WebService", new Object[][] {
                { "name", name }, { "resourceSetID", res.resourceSet.id } });
            OperationList.toStore(es, ws.getPK(), svc, svc.getOperations());
            endpoints.put(name, getAddress(svc));

            // The policy is named as the service manager, its caller, names the main policies of its services.
            Entity container = EntityStoreDelegate.create(es, policies.getPK(), "CircuitContainer", new Object[][] { { "name", name } });
            Entity circuit = EntityStoreDelegate.create(es, container.getPK(), "FilterCircuit", new Object[][] {
                { "name", "Main Policy Chain for API Service '" + name + "'" } });
            Entity filter = EntityStoreDelegate.create(es, circuit.getPK(), "WSFilter", new Object[][] {
                { "name", "Web Service Filter" }, { "webService", ws.getPK() }, { "serviceName", name } });
            circuit.setReferenceField("start", filter.getPK());
            es.updateEntity(circuit);
            for (ESPK transport : deploymentPKs) {
                WSDLProcessor.createListener(es, transport, "WebServicePlugin", new Object[][] {
                    { "uriprefix", name }, { "filterCircuit", circuit.getPK() }, { "webService", ws.getPK() } });
            }
            created.add(es.getEntity(ws.getPK()));
        }
    }

    /**
     * The first SOAP address of the service, or null.
     */
    private static String getAddress(Service svc) {
        for (Port port : svc.getSoapPorts()) {
            for (Object ee : port.getExtensibilityElements()) {
                if (ee instanceof SOAPAddress)
                    return ((SOAPAddress) ee).getLocationURI();
                if (ee instanceof SOAP12Address)
                    return ((SOAP12Address) ee).getLocationURI();
            }
        }
        return null;
    }

    public List<Entity> getCreatedWebServiceEntities() {
        return created;
    }

    /**
     * The address of the imported service of that name, as its WSDL gives it.
     */
    public String getServiceEndpoint(String serviceName) {
        return endpoints.get(serviceName);
    }
}
