package com.fenlefen.coreapireg.runtime.broker;

import com.fenlefen.circuit.FilterContainerImpl;
import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.circuit.SyntheticCircuit;
import com.fenlefen.coreapireg.esdao.RESTAPIServiceContext;
import com.fenlefen.es.EntityStore;

import java.util.ArrayList;
import java.util.List;

//
// An invocation context whose synthetic circuit ends in either
// success or failure, dependent on the shunt passed in to the ctor.
//
public class ApiShuntContext extends InvocationContext {

    /**
     * This always throws, so callers in catch blocks never fall through to build a circuit.
     */
    private static void rethrowAsRuntime(ApiShunt failure, Exception ex) {
        throw new RuntimeException("Cannot create forced-failure circuit " + failure.getDescription(), ex);
    }

    // Our dummy circuit is composed of up to two filters. The first
    // (only present when a context is given) represents the
    // RESTAPIServiceContext, the second provides the requisite
    // failure or success.
    private static SyntheticCircuit createCircuit(RESTAPIServiceContext restSvcCtx, ApiShunt shuntReason) {
        // Filter order matters. The service context filter runs first, and the shunt filter is
        // always last, so its result decides the circuit's outcome.
        List<FilterContainerImpl> filters = new ArrayList<FilterContainerImpl>();
        try {
            // Without a service context, the circuit holds only the shunt filter.
            if (null != restSvcCtx) {
                ApiServiceContextFilter svcCtxFilter = new ApiServiceContextFilter(restSvcCtx);
                filters.add(FilterContainerImpl.createFilterContainer(svcCtxFilter.getMessageProcessorClass(),
                                                                      svcCtxFilter,
                                                                      EntityStore.ES_NULL_PK));
            }
            // A dummy filter that provides failure or success for the
            // context.
            ApiShuntFilter shuntFilter = new ApiShuntFilter(shuntReason);
            filters.add(FilterContainerImpl.createFilterContainer(shuntFilter.getMessageProcessorClass(),
                                                                  shuntFilter,
                                                                  EntityStore.ES_NULL_PK));
        } catch (InstantiationException ex) {
            rethrowAsRuntime(shuntReason, ex);
        } catch (IllegalAccessException ex) {
            rethrowAsRuntime(shuntReason, ex);
        } catch (ClassNotFoundException ex) {
            rethrowAsRuntime(shuntReason, ex);
        }
        // Every shunt circuit carries the same "API Broker" name, whatever the shunt.
        SyntheticCircuit circuit = new SyntheticCircuit(ApiServiceContextFilter.API_BROKER_CIRCUIT,
                                                        filters.toArray(SyntheticCircuit.EMPTY_CONTAINER_ARRAY));
        return circuit;
    }
    
    /**
     * The circuit is built before the superclass constructor runs. A reflective failure surfaces
     * as a RuntimeException from this constructor.
     */
    public ApiShuntContext(Object attr, RESTAPIServiceContext svcCtx, ApiShunt shunt, MessageProcessor lastChance) {
        super(attr, lastChance, createCircuit(svcCtx, shunt));
    }
}
