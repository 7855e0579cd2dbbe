package com.fenlefen.api.filters;

import com.sun.jersey.core.header.OutBoundHeaders;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ContainerResponseWriter;
import com.fenlefen.common.concurrent.NamedCallable;
import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.dwe.http.HTTPMessage;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;

/**
 * A base {@link ContainerResponseFilter} implementation that can be easily
 * subclassed to setup and invoke a Gateway Circuit against the HTTP
 * response.
 */
public abstract class CircuitResponseFilter
  extends CircuitContainerFilter
  implements ContainerResponseFilter {

    /**
     * Request property keys recording whether the circuit replaced the body, and with which media
     * type. getResponseEntity reads them back.
     */
    private static final String CIRCUIT_CHANGED_BODY =
            "circuit.changed.body";
    private static final String CIRCUIT_BODY_MEDIATYPE =
            "circuit.body.mediatype";


    protected CircuitResponseFilter(Circuit circuit) {
        super(circuit);
    }

    /**
     * Called in the case of a response processed for a given request.
     * This method will retrieve or construct a {@link HTTPMessage} and
     * execute the configured {@link #circuit} against it.  The response
     * status and headers on the message are taken from the response
     * parameter of this method.
     * <p/>
     * After invocation of the circuit, the response status is replaced
     * with the message "http.response.status" property, and the response
     * HTTP headers are cleared and replaced with those in the message
     * "http.headers" property.
     * <p/>
     * If the {@link ContainerResponse} currently has an entity object
     * associated with it, that entity object will be serialized to bytes,
     * and those bytes will be added to the {@link HTTPMessage} as
     * the message "content.body" property (with the content headers
     * separated from the current response's http headers).  After the
     * circuit invocation, the entity object on the HTTP response will be
     * replaced with the bytes from the message, as a {@code byte[]} (and
     * circuit.changed.body will be set to TRUE on the
     * {@link ContainerRequest} parameter's
     * {@link ContainerRequest#getProperties()}).  In the case where
     * there is NO "content.body" present on the message after executing
     * the circuit, the entity on the response will be set to NULL and the
     * circuit.changed.body property on the request will be set to TRUE
     * if there is currently a response entity, FALSE otherwise.
     * <p/>
     * If a sub-class needs to obtain the entity of a type other
     * than a byte[] after the method has executed, it can use the
     * {@link #getResponseEntity(Class, ContainerRequest, ContainerResponse)}
     * method.
     *
     * @param request the ContainerRequest
     * @param response the ContainerResponse
     * @return the response, with an entity of type byte[] if the message has a body
     * @throws WebApplicationException with an internal error if processing fails
     */
    public ContainerResponse filter(final ContainerRequest request,
                                    final ContainerResponse response) {
        return callDispose(new NamedCallable<ContainerResponse>() {
            @Override
            public ContainerResponse call() throws Exception {
                return filterInner(request, response);
            }

            @Override
            public String getName() {
                return "circuit response filter";
            }
        });
    }


    @SuppressWarnings("unchecked")
    private ContainerResponse filterInner(
            final ContainerRequest request,
            final ContainerResponse response)
      throws IOException, ParseException {
        HTTPMessage msg = getCreateMessage(request, response);

        // Status and headers come from the current response and override any values a reused
        // message carries.
        msg.put("http.response.status",
                response.getStatus());
        msg.put("http.headers",
                toHeaderSet(response.getHttpHeaders()));
        if (null != response.getEntity()) {
            HeaderSet msgHeaders = (HeaderSet) msg.get("http.headers");
            if(msgHeaders == null) {
                throw new IllegalArgumentException
                        ("No headers found in the response.");
            }
            // Content headers are moved out of the HTTP headers into the body's own headers, so
            // the circuit sees them on "content.body".
            HeaderSet bodyHeaders = msgHeaders.separateContentHeaders();

            // Null when the response has no media type.
            ContentType contentType = toContentType(response.getMediaType());

            // The entity is serialized now with the response's own writers, so the circuit works
            // on bytes. The whole body is buffered in memory.
            InputStream bodyIn = getResponseBody(response);
            Body body = Body.create(bodyHeaders, contentType, new InputStreamContentSource(bodyIn));

            msg.put("content.body", body);
        } else {
            // Without an entity, a body left on a reused message is removed, so the circuit does
            // not see a stale request body.
            msg.remove("content.body");
        }

        invokeCircuit(msg);

        // Status, headers and entity are all set after this call, so those later values are the
        // ones the response keeps.
        response.setResponse(response.getResponse());
        response.setStatus((Integer) msg.get("http.response.status"));
        // Cleared first, so headers the circuit removed do not survive. The message header set is
        // the complete result.
        response.getHttpHeaders().clear();
        response.getHttpHeaders().putAll(
                toOutBoundHeaders((HeaderSet)
                        msg.get("http.headers")));

        Body body = (Body) msg.get("content.body");
        if (null != body) {
            // The media type comes from the circuit's body, not the original response. An
            // unparsable type throws and ends as a 500.
            MediaType mediaType =
                    MediaType.valueOf(body.getContentType().getType());
            request.getProperties().put(CIRCUIT_CHANGED_BODY, Boolean.TRUE);
            request.getProperties().put(CIRCUIT_BODY_MEDIATYPE, mediaType);
            // The new entity is a byte[] read through the byte[] reader, so it is written out
            // unchanged. getResponseEntity converts it back on demand.
            Class<?> byteArrayClazz = byte[].class;
            MessageBodyReader reader =
                    response.
                            getMessageBodyWorkers().
                            getMessageBodyReader(byteArrayClazz, byteArrayClazz,
                                    response.getAnnotations(),
                                    mediaType);
            Object entity = reader.readFrom(byteArrayClazz, byteArrayClazz,
                    response.getAnnotations(),
                    mediaType,
                    response.getHttpHeaders(),
                    body.getInputStream(0));
            response.setEntity(entity);
            // Content headers from the body are added back after the HTTP headers were replaced.
            response.getHttpHeaders().putAll(
                    toOutBoundHeaders(body.getHeaders()));
        } else {
            // TRUE here means an entity existed and the circuit dropped the body. FALSE means
            // there was never an entity.
            request.getProperties().
                    put(CIRCUIT_CHANGED_BODY, null != response.getEntity());
            response.setEntity(null);
        }

        return response;
    }

    private ContentType toContentType(MediaType mediaType)
      throws ParseException {
        // the response may have no media type
        return (null != mediaType) ?
                (ContentType) ContentType.parser.parse(mediaType.toString()) : null;
    }

    private OutBoundHeaders toOutBoundHeaders(HeaderSet msgHeaders) {
        OutBoundHeaders result = new OutBoundHeaders();
        for (Map.Entry<String, HeaderSet.HeaderEntry> each : msgHeaders.entrySet()) {
            for (HeaderSet.Header h : each.getValue()) {
                result.add(each.getKey(), h.toString());
            }
        }
        return result;
    }

    /**
     * Each value is converted through ContainerResponse.getHeaderValue, and one header is added
     * per value.
     */
    private HeaderSet toHeaderSet(MultivaluedMap<String, Object> httpHeaders) {
        HeaderSet result = new HeaderSet();
        for (Map.Entry<String, List<Object>> each : httpHeaders.entrySet()) {
            for (Object headerValue : each.getValue()) {
                result.addHeader(each.getKey(),
                        ContainerResponse.getHeaderValue(headerValue));
            }
        }
        return result;
    }

    private InputStream getResponseBody(ContainerResponse response)
      throws IOException {
        // Swaps in a writer that captures the serialized entity into memory, then restores the
        // original writer.
        ContainerResponseWriter old = response.getContainerResponseWriter();
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // capture the serialized entity instead of writing it to the client
        response.setContainerResponseWriter(new ContainerResponseWriter() {
            // The content length is ignored and finish does nothing, because the bytes stay in the
            // buffer.
            public OutputStream writeStatusAndHeaders(long contentLength, ContainerResponse response)
              throws IOException {
                return  baos;
            }
            public void finish() throws IOException {}
        });
        try {
            response.write();
        } finally {
            response.setContainerResponseWriter(old);
        }
        InputStream responseBody = new ByteArrayInputStream(baos.toByteArray());
        return responseBody;
    }

    /**
     * Retrieve the response entity as the given clazz type, given
     * the ContainerResponse passed in, which must be the same as the
     * response passed in {@link #filter(ContainerRequest, ContainerResponse)}.
     * <p/>
     * In the case where a circuit has changed the response body, the
     * response entity is a byte[]; it is then deserialized with the
     * MessageBodyReader provided by the response's MessageBodyWorkers
     * for the requested type and the media type of the circuit's body.
     *
     * @param clazz The class type required
     * @param request The original request
     * @param response The response set in {@link #filter(ContainerRequest, ContainerResponse)}
     *                 method, which may have been replaced with a byte[] entity type
     * @param <T> Any particular serializable type
     * @return An instance of the requested body, or null if not possible
     */
    @SuppressWarnings("unchecked")
    public <T> T getResponseEntity(Class<T> clazz,
                                   ContainerRequest request,
                                   ContainerResponse response) {
        T result = null;

        // An entity that already has the requested type is returned directly. Otherwise conversion
        // is tried only when the circuit replaced the body, and null is returned in all other
        // cases.
        if (clazz.isInstance(response.getEntity())) {
            result = clazz.cast(response.getEntity());
        } else {
            if (Boolean.TRUE.equals(
                    request.getProperties().get(CIRCUIT_CHANGED_BODY))) {
                try {
                    MediaType mediaType =
                            (MediaType) request.getProperties().
                                    get(CIRCUIT_BODY_MEDIATYPE);
                    MessageBodyReader reader =
                            response.getMessageBodyWorkers().
                                    getMessageBodyReader(clazz, clazz,
                                            response.getAnnotations(),
                                            mediaType);
                    if (null == reader) {
                        return null;
                    }
                    // Here the entity is the byte[] set by filterInner.
                    byte[] entity = (byte[]) response.getEntity();
                    result = (T) reader.readFrom(clazz, clazz,
                            response.getAnnotations(),
                            mediaType,
                            response.getHttpHeaders(),
                            new ByteArrayInputStream(entity));
                } catch (WebApplicationException | IOException ex) {
                    Trace.verbose("Cannot deserialize response entity to " + clazz.getName());
                    result = null;
                }
            } else {
                result = null;
            }
        }

        return result;
    }
}
