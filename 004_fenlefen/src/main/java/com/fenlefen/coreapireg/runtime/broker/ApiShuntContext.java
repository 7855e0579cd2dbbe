/*
 * Builds an invocation context whose circuit only shunts the request for a given ApiShunt reason.
 * createCircuit places an optional service-context filter ahead of the shunt filter in a synthetic
 * circuit. It then attaches a fault handler: the caller's processor if one is given, otherwise a
 * status-setting handler when the reason carries a status code. The circuit is built inside the
 * constructor's super call, so creation failures leave the constructor as unchecked exceptions.
 */
package com.fenlefen.coreapireg.runtime.broker;

import com.fenlefen.circuit.FilterContainerImpl;
import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.circuit.SyntheticCircuit;
import com.fenlefen.circuit.vapi.VApiServiceContextFilter;
import com.fenlefen.coreapireg.esdao.RESTAPIServiceContext;
import com.fenlefen.es.EntityStore;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.List;

/*
 *  This class uses static methods during construction to create 
 *  a dedicated shunt circuit. 
 *  The circuit executes dummy message processors which just shunt the further processing
 *  based on the supplied ApiShunt enum parameter.  
 */
public class ApiShuntContext extends InvocationContext {
    
    static private void rethrowAsRuntime(ApiShunt failure, Exception ex) {
        // Always throws, so createCircuit returns only a circuit that was fully built.
        throw new RuntimeException("Cannot create forced-failure circuit "+failure.getDescription(), ex);
    }
    
    private static SyntheticCircuit createCircuit(RESTAPIServiceContext ctx, ApiShunt shuntReason, MessageProcessor faulthandler) {
        
        SyntheticCircuit circuit = null;
        try {
            Trace.debug("Create Fault Handler circuit");
            List<FilterContainerImpl> filters = new ArrayList<FilterContainerImpl>();
            if (null!=ctx) {
                // if a service context is present add a filter to set it
                Trace.debug("Add ServiceContext Filter");
                VApiServiceContextFilter svcCtxFilter = new VApiServiceContextFilter(ctx);
                filters.add(FilterContainerImpl.createFilterContainer(svcCtxFilter.getMessageProcessorClass(), svcCtxFilter, EntityStore.ES_NULL_PK));            
            }
            
            // add a shunt which will result in a dummy message processor in the shunt circuit
            Trace.debug("Add Shunt Filter");
            ApiShuntFilter shuntFilter = new ApiShuntFilter(shuntReason);
            filters.add(FilterContainerImpl.createFilterContainer(shuntFilter.getMessageProcessorClass(), shuntFilter, EntityStore.ES_NULL_PK));
            
            circuit = new SyntheticCircuit("API Broker", filters.toArray(SyntheticCircuit.EMPTY_CONTAINER_ARRAY));
            
            // A caller-supplied handler takes precedence; otherwise one is added only for a
            // positive status code, e.g. tooManyRequests (429) gets one while error (0) gets none.
            if (null!=faulthandler) {
                circuit.setFaultHandler(faulthandler);
            } else {
                int statusCode = shuntReason.getStatusCode();
                if (statusCode>0) {
                    ApiShuntFailureFilter filter = new ApiShuntFailureFilter(shuntReason);
                    circuit.setFaultHandler(FilterContainerImpl.createFilterContainer(filter.getMessageProcessorClass(), filter, EntityStore.ES_NULL_PK));
                }
            }
            
        } catch (InstantiationException ex) {
            // Checked exceptions from creating the filter containers are wrapped in a
            // RuntimeException that names the shunt reason.
            rethrowAsRuntime(shuntReason, ex);
        } catch (IllegalAccessException ex) {
            rethrowAsRuntime(shuntReason, ex);
        } catch (ClassNotFoundException ex) {
            rethrowAsRuntime(shuntReason, ex);
        } 
        return circuit;
    }
    
    public ApiShuntContext(Object context, RESTAPIServiceContext svcCtx, ApiShunt shunt, MessageProcessor lastChance )  {
        // Passes no fault handler, so the status-code handler is used whenever the reason has a
        // code.
        super(context, lastChance, createCircuit(svcCtx, shunt, null));
    }
    
    public ApiShuntContext(Object context, RESTAPIServiceContext svcCtx, ApiShunt shunt, MessageProcessor faulthandler, MessageProcessor lastChance )  {
        super(context, lastChance, createCircuit(svcCtx, shunt, faulthandler));
    }

}
