package com.fenlefen.api.filters;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;
import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.faulthandlers.GenericFaultProcessor;
import com.fenlefen.common.concurrent.NamedCallable;
import com.fenlefen.config.Circuit;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.TrafficMonitorMessageListener;
import com.fenlefen.dwe.http.HTTPMessage;
import com.fenlefen.dwe.http.HTTPProtocol;
import com.fenlefen.dwe.http.ServerTransaction;
import com.fenlefen.trace.Trace;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * A base container filter class to execute a Gateway Circuit.
 * Sub-classes must provide the Circuit, additional Message properties,
 * and the current HTTP request.
 */
public abstract class CircuitContainerFilter {
    /**
     * Servlet request attribute that caches the HTTPMessage, so request and response filters on
     * the same request share one message.
     */
    protected static final String ATTR_DWE_MESSAGE = "dwe.message";
    protected static final String MSG_DWE_PROTOCOL_LOOPBACK_MESSAGE =
            "dwe.protocol.loopback.message";
    protected static final String MSG_DWE_SERVLET_PROTOCOL =
            "dwe.servlet.protocol";
    protected static final String MSG_DWE_SERVLET_TRANSACTION =
            "dwe.servlet.transaction";
    protected static final String MSG_DWE_SERVLET_CORRELATION_ID =
            "dwe.servlet.correlation.id";
    protected static final String MSG_DWE_SERVLET_LOOPBACK_MESSAGE =
            "dwe.servlet.loopback.message";


    /**
     * The circuit run by every invocation of this filter.
     */
    protected final Circuit circuit;

    protected CircuitContainerFilter(Circuit circuit) {
        this.circuit = circuit;
    }

    /**
     * Sub-classes must provide the current HttpServletRequest, or
     * a Mock/inline implementation if not being executed within an
     * HTTP request.
     *
     * @return the current HttpServletRequest
     */
    protected abstract HttpServletRequest getHttpRequest();


    /**
     * @param request the ContainerRequest
     * @param response the ContainerResponse
     * @return any extra params to add to the message with keys/values
     */
    protected abstract Map<String, String> getExtraMessageParams(ContainerRequest request,
                                                                 ContainerResponse response);

    /**
     * Invoke the given Message through the Circuit, with {@link GenericFaultProcessor}
     * being used as the Circuit InvocationContext's FaultProcessor.
     *
     * @param msg the Message to invoke against the Circuit
     */
    protected void invokeCircuit(Message msg) {
        int circuitStatus =
                InvocationEngine.
                        processMessage(
                                new InvocationContext(this, new GenericFaultProcessor(), circuit),
                                msg);
        Trace.debug("Container filter circuit status - " + circuitStatus);
        // Only status 2 returns normally. Status 3 with an "http.response.status" property, which
        // must be an Integer, becomes that HTTP status. Case 3 without the property, and any other
        // value, falls through to the 500 below.
        switch (circuitStatus) {
            case 2: {
                return;
            }
            case 3: {
                if (msg.containsKey("http.response.status")) {
                    int status =
                            ((Integer) msg.get(
                                    "http.response.status")).
                                    intValue();
                    Trace.debug("Failed container circuit HTTP response code - " +
                            status);
                    throw new WebApplicationException(Response.
                            status(status).
                            build());
                }
            }
        }
        throw new WebApplicationException(Response.
                status(Response.Status.INTERNAL_SERVER_ERROR).
                build());
    }


    /**
     * Call/invoke the given NamedCallable within a new Disposer
     * context for the thread, disposing everything registered in that
     * context when the callable is completed.  This method will also
     * coerce any Exception, if thrown during callable execution, into
     * a {@link WebApplicationException}
     *
     * @param callable the NamedCallable to call/execute
     * @return Any result from the callable
     * @throws WebApplicationException as thrown by the callable, or with a
     * status of 500 internal, if any other error occurred during execution
     * of the callable.
     */
    protected <V> V callDispose(NamedCallable<V> callable)
  throws WebApplicationException {
        // The context is pushed before the call and popped in finally, so everything registered
        // during the callable is disposed even when it throws. Push and pop must stay paired per
        // thread.
        Disposer.pushForThread();
        V result;
        try {
            result = callable.call();
        } catch(WebApplicationException ex) {
            throw ex;
        } catch(Exception ex) {
            Trace.error("Error invoking " + callable.getName(), ex);
            throw new WebApplicationException(ex,
                    Response.Status.INTERNAL_SERVER_ERROR);
        } finally {
            Disposer.popForThread().disposeAll();
        }
        return result;
    }


    /**
     * Same as {@link #getCreateMessage(ContainerRequest, ContainerResponse)}
     * without a response.
     *
     * @param request the current container request
     * @return the constructed or retrieved HTTPMessage instance
     */
    protected HTTPMessage getCreateMessage(ContainerRequest request) {
        // A null response marks the request phase and is passed on to getExtraMessageParams.
        return getCreateMessage(request, null);
    }


    /**
     * Retrieve the {@link HTTPMessage} stored in the current
     * {@link HttpServletRequest} attributes (at the key provided by
     * {@link #ATTR_DWE_MESSAGE}), or construct a new one from the
     * servlet protocol, transaction and correlation id attributes.
     * Any properties returned by
     * {@link #getExtraMessageParams(ContainerRequest, ContainerResponse)}
     * will be added to the HTTPMessage.
     *
     * @param request the current container request
     * @param response the current container response
     * @return the constructed or retrieved HTTPMessage instance
     */
    protected HTTPMessage getCreateMessage(ContainerRequest request,
                                           ContainerResponse response) {
        HTTPMessage result;

        // A message already stored by an earlier filter is reused, so properties set during the
        // request circuit are still present for the response circuit.
        result = (HTTPMessage) getHttpRequest().getAttribute(ATTR_DWE_MESSAGE);
        if (null == result) {
            HTTPProtocol protocol =
                    (HTTPProtocol) getHttpRequest().getAttribute(MSG_DWE_SERVLET_PROTOCOL);
            ServerTransaction txn =
                    (ServerTransaction) getHttpRequest().getAttribute(MSG_DWE_SERVLET_TRANSACTION);
            CorrelationID corrId =
                    (CorrelationID) getHttpRequest().getAttribute(MSG_DWE_SERVLET_CORRELATION_ID);
            result = new HTTPMessage(null, protocol, txn, corrId, this, null);

            Message loopbackMsg = (Message) getHttpRequest()
                    .getAttribute(MSG_DWE_SERVLET_LOOPBACK_MESSAGE);
            if (null != loopbackMsg) {
                result.put(MSG_DWE_PROTOCOL_LOOPBACK_MESSAGE, loopbackMsg);
            }

            // The traffic monitor listener is added only when a message is created, so a reused
            // message is not registered twice.
            result.addMessageListener(TrafficMonitorMessageListener.instance());
            // Stored at once, so a later filter on the same servlet request (such as the response
            // filter after the request circuit) picks up this message.
            getHttpRequest().setAttribute(ATTR_DWE_MESSAGE, result);
        }
        // Extra params are applied on both paths, including to a reused message.
        result.putAll(getExtraMessageParams(request, response));

        return result;
    }

}
