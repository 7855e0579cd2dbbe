/*
 * Declares the lookups the REST API broker runs against the entity store: the API by key, its
 * methods, each method's parameters, its security devices and CORS settings, and the backend URL a
 * method is routed to.
 */
package com.fenlefen.coreapireg.esdao;

import com.fenlefen.apiportal.runtime.broker.CorsProtocol;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.coreapireg.runtime.broker.OrderedSecurityDevice;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStoreException;

import java.util.List;

public interface RESTAPIRuntimeDAO {
    public RESTAPI getRESTAPI(ESPK pk) throws EntityStoreException;
    public Iterable<? extends RESTAPIMethod> listMethods(ESPK spk) throws EntityStoreException;
    public Iterable<? extends RESTAPIMethodParameter> listMethodParameters(ESPK methodPK);
    public List<OrderedSecurityDevice> configureSecurityDevices(ConfigContext pack, ESPK apiPK) throws EntityStoreException, ClassNotFoundException;
    public CorsProtocol getCorsProtocol(RESTAPI api, RESTAPIMethod method) throws EntityStoreException;
    public String getDestinationUrl(RESTAPI self, RESTAPIMethod to);
}
