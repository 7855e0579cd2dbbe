package com.fenlefen.api.filters;

import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.faulthandlers.GenericFaultProcessor;
import com.fenlefen.common.concurrent.NamedCallable;
import com.fenlefen.config.Circuit;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.dwe.http.HTTPMessageFactory;
import com.fenlefen.trace.Trace;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.core.Response;

/**
 * Base class for circuit request/response filters.
 */
public abstract class CircuitContainerFilter {

    protected final HTTPMessageFactory httpMessageFactory = new HTTPMessageFactory();
    
    protected final Circuit circuit;
    
    /**
     * Create a new instance.
     * 
     * @param circuit  the circuit to invoke when the filter is called
     */
    protected CircuitContainerFilter(Circuit circuit) {
        this.circuit = circuit;        
    }
    
    /**
     * Get the HTTP servlet request to which this filter is applying during the
     * request/response life cycle.
     * 
     * @return the current HTTP servlet request
     */
    protected abstract HttpServletRequest getHttpRequest();
    
    /**
     * Get any extra non-HTTP message parameters.
     * 
     * @return a map containing the name-value pairs of any message parameters
     * in addition to the default HTTP message properties
     */
    protected abstract Map<String, String> getExtraMessageParams(ContainerRequestContext requestContext,
            ContainerResponseContext responseContext);
    
    /**
     * The circuit's return status decides the outcome. Status 2 returns normally, so the filter
     * chain continues. Any other status throws, which stops the request or response.
     */
    protected void invokeCircuit(Message msg) {
        
        final int circuitStatus = InvocationEngine.processMessage(new InvocationContext(this, new GenericFaultProcessor(),
                circuit), msg);
        
        Trace.debug("Container filter circuit status - " + circuitStatus);
        
        switch (circuitStatus) {
            case 2: 
                return;
            // When status 3 comes back without http.response.status in the message, this case
            // falls through to the default and the result is a 500.
            case 3:
                if (msg.containsKey("http.response.status")) {
                    int status = (Integer)msg.get("http.response.status");
                    Trace.debug("Failed container circuit HTTP response code - " + status);
                    throw new WebApplicationException(Response.status(status).build());                    
                }
            default:
                throw new WebApplicationException(Response.status(
                    Response.Status.INTERNAL_SERVER_ERROR).build());
        }       
    }

    /**
     * A WebApplicationException from the callable, such as a failing circuit's status, is rethrown
     * as it is. Any other exception is logged under the callable's name and rethrown wrapped with
     * status 500. Unchecked exceptions are included.
     */
    protected <V> V callDispose(NamedCallable<V> callable) throws WebApplicationException{
        // resources opened while executing the filter are deallocated once it completes
        Disposer.pushForThread();
        try {
            return callable.call();
        } catch (WebApplicationException ex) {
            throw ex;
        } catch (Exception ex) {
            Trace.error("Error invoking " + callable.getName(), ex);
            throw new WebApplicationException(ex, Response.Status.INTERNAL_SERVER_ERROR);
        }
        finally {
            // The pop sits in finally so it always balances the push above, even when the callable
            // throws. Without it, the thread's dispose scope would stay open.
            Disposer.popForThread().disposeAll();
        }
    }

}
