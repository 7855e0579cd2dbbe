/*
 * Builds a service context filter from a RESTAPIServiceContext by copying its filter name, service
 * name selector, client attribute name, metrics mask and composite flag into the inherited filter
 * settings.
 */
package com.fenlefen.coreapireg.runtime.broker;

import com.fenlefen.circuit.ws.ServiceContextFilter;
import com.fenlefen.coreapireg.esdao.RESTAPIServiceContext;
import com.fenlefen.el.Selector;

// A service context filter constructed from a RESTAPIServiceContext.
public class ApiServiceContextFilter extends ServiceContextFilter {

    /**
     * Name given to the synthetic circuit that ApiShuntContext builds.
     */
    public final static String API_BROKER_CIRCUIT = "API Broker";

    public ApiServiceContextFilter(RESTAPIServiceContext ctx) {
        setName(ctx.getFilterName());
        this.serviceName = new Selector(ctx.getServiceNameSelector(), String.class);
        this.clientAttributeName = ctx.getClientAttributeName();
        // The mask and the composite flag are turned into strings so that they fit Selector, typed
        // as Integer and Boolean.
        this.metricsMask = new Selector(Integer.toString(ctx.getMetricsMask()), Integer.class);
        this.compositeContext = new Selector(Boolean.toString(ctx.isCompositeService()), Boolean.class);
    }
}
