package com.fenlefen.circuit.vapi;

import com.fenlefen.coreapireg.esdao.RESTAPIServiceContext;
import com.fenlefen.coreapireg.runtime.broker.ApiServiceContextFilter;

/**
 * The service context filter of a REST API method, under the name the API broker uses.
 */
public class VApiServiceContextFilter extends ApiServiceContextFilter {

    public VApiServiceContextFilter(RESTAPIServiceContext ctx) {
        super(ctx);
    }
}
