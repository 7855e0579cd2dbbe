package com.fenlefen.api.filters;

import com.sun.jersey.core.header.InBoundHeaders;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.fenlefen.common.concurrent.NamedCallable;
import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.dwe.http.HTTPMessage;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;

import java.io.IOException;
import java.util.Map;

/**
 * A base {@link ContainerRequestFilter} implementation that can be easily
 * subclassed to setup and invoke a Gateway Circuit during a request.
 */
public abstract class CircuitRequestFilter
  extends CircuitContainerFilter
  implements ContainerRequestFilter {

    protected CircuitRequestFilter(Circuit circuit) {
        super(circuit);
    }


    /**
     * Called in the case of a new request being processed.  This method
     * will retrieve or construct a {@link HTTPMessage}, store it in the
     * HttpServletRequest's {@link #ATTR_DWE_MESSAGE} attribute, then
     * execute the configured {@link #circuit} against it.  The headers and
     * body resulting from the circuit are set back on the request.  Note
     * that the message created by this method does NOT include
     * response-specific properties (such as the HTTP response code or
     * response headers).
     *
     * @param request the ContainerRequest with valid entity input stream already
     * @return the given request parameter
     * @throws WebApplicationException with an internal error if processing fails
     */
    public ContainerRequest filter(final ContainerRequest request) {
        // Runs inside a fresh disposal context. A failing circuit's status reaches the caller as
        // it is, and any other failure as a 500.
        return callDispose(new NamedCallable<ContainerRequest>() {
            @Override
            public ContainerRequest call() throws Exception {
                return filterInner(request);
            }

            @Override
            public String getName() {
                return "circuit request filter";
            }
        });
    }

    private ContainerRequest filterInner(final ContainerRequest request)
      throws IOException {
        HTTPMessage msg = getCreateMessage(request);

        // An existing body is rebuilt with its headers and content type kept, but its content is
        // read from the request's entity stream.
        if (null != msg.get("content.body")) {
            // need to convert existing Body content source
            Body body = (Body) msg.get("content.body");
            Body withPayload = Body.create(
                    body.getHeaders(), body.getContentType(),
                    new InputStreamContentSource(request.getEntityInputStream()));
            msg.put("content.body", withPayload);
        }

        invokeCircuit(msg);

        // The circuit's headers replace the request headers entirely.
        HeaderSet httpHeaders = new HeaderSet((HeaderSet)
                msg.get("http.headers"));
        request.setHeaders(toInBoundHeaders(httpHeaders));

        Body body = (Body) msg.get("content.body");
        if (null != body) {
            // The body is re-read from offset 0. Its content headers are added on top of the HTTP
            // headers set just above.
            request.setEntityInputStream(body.getInputStream(0));
            request.getRequestHeaders().putAll(
                    toInBoundHeaders(body.getHeaders()));
        }

        return request;
    }

    /**
     * Flattens each header set into one multi-valued map, with one entry per value, so repeated
     * headers are kept.
     */
    private InBoundHeaders toInBoundHeaders(HeaderSet... msgHeaders) {
        InBoundHeaders headers = new InBoundHeaders();
        for (HeaderSet eachHs : msgHeaders) {
            for (Map.Entry<String, HeaderSet.HeaderEntry> each : eachHs.entrySet()) {
                for (HeaderSet.Header h : each.getValue()) {
                    headers.add(each.getKey(), h.toString());
                }
            }
        }
        return headers;
    }
}
