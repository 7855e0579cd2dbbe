/*
 * Runs each incoming request through the configured circuit before it reaches the resource method.
 * It builds an HTTP message from the servlet request that subclasses supply, points the message
 * body at the JAX-RS entity stream, and invokes the circuit. Afterwards the request's headers and
 * entity stream are rebuilt entirely from what the circuit left in the message. The work runs
 * inside callDispose, and the message is completed in a finally block whether or not the circuit
 * succeeds.
 */
package com.fenlefen.api.filters;

import com.fenlefen.common.concurrent.NamedCallable;
import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.dwe.http.HTTPMessage;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;

import org.glassfish.jersey.server.ContainerRequest;

public abstract class CircuitRequestFilter extends CircuitContainerFilter
        implements ContainerRequestFilter {

    protected CircuitRequestFilter(Circuit circuit) {
        super(circuit);    
    }
    
    /**
     * The work runs through callDispose, so a failing circuit's status surfaces as it is, other
     * failures as a 500, and anything registered for disposal during the circuit is released.
     */
    @Override
    public void filter(final ContainerRequestContext request) {
        callDispose(new NamedCallable<ContainerRequest>() {
            @Override
            public ContainerRequest call() throws Exception {
                filterInner(request);
                return (ContainerRequest) request;
            }

            @Override
            public String getName() {
                return "circuit request filter";
            }
        });
    }

    private void filterInner(ContainerRequestContext request)
            throws IOException {

        final HTTPMessage msg = httpMessageFactory.createMessage(getHttpRequest());
        
        try {
            // No response exists at this stage, so subclasses receive null for the response
            // context and must accept it.
            msg.putAll(getExtraMessageParams(request, null));
            
            // Replace the request body with one that reads from the entity stream.

            if (null != msg.get("content.body")) {
                // This runs only when the factory put a body in the message. The new body keeps
                // the old headers and content type, but its content comes from the entity stream,
                // so the circuit sees the actual payload.
                Body body = (Body) msg.get("content.body");

                Body withPayload = Body.create(body.getHeaders(),
                        body.getContentType(),
                        new InputStreamContentSource(request.getEntityStream()));
                msg.put("content.body", withPayload);
            }

            invokeCircuit(msg);

            HeaderSet httpHeaders = new HeaderSet((HeaderSet) msg.get("http.headers"));
            // All original headers are dropped, so any header the circuit removed from
            // http.headers is gone from the request. The body's content headers are added back
            // further down.
            request.getHeaders().clear();        
            
            for (Map.Entry<String, String> entry : toInBoundHeaders(httpHeaders).entrySet()) {
                        request.getHeaders().add(entry.getKey(), entry.getValue());                
            }

            Body body = (Body) msg.get("content.body");

            if (null != body) {

                InputStream is = body.getInputStream(0);
                request.setEntityStream(is);

                for (Map.Entry<String, String> entry : toInBoundHeaders(body.getHeaders()).entrySet()) {
                    request.getHeaders().add(entry.getKey(), entry.getValue());
                }
            }
        } finally {
            msg.complete();
        }
    }

    /**
     * Flattens the header sets into one map. Because HashMap.put replaces, a name carrying several
     * headers keeps only the value of the last one iterated.
     */
    private Map<String, String> toInBoundHeaders(HeaderSet... msgHeaders) {
        Map<String, String> inBoundHeaders = new HashMap<String, String>();
        for(HeaderSet eachHs : msgHeaders) {
            for(Map.Entry<String, HeaderSet.HeaderEntry> each : eachHs.entrySet()) {
                for(HeaderSet.Header h : each.getValue()) {
                    inBoundHeaders.put(each.getKey(), h.toString());        
                }
            }
        }
        return inBoundHeaders;
    }
}
