/*
 * Lets a circuit inspect and rewrite each outgoing response after the resource method has run. The
 * JAX-RS entity is serialized to bytes with Jersey's message body writer, wrapped with the
 * response status and headers into an HTTP message, and passed to the circuit inside callDispose.
 * Afterwards the status and headers are replaced with the message's, and the circuit's body is
 * either read back as a byte[] entity or the entity is cleared. Two request-context properties
 * record that change, so getResponseEntity can later turn the bytes into a requested type.
 */
package com.fenlefen.api.filters;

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
import java.text.ParseException;
import java.util.Iterator;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

import org.glassfish.jersey.server.ContainerResponse;

public abstract class CircuitResponseFilter extends CircuitContainerFilter 
        implements ContainerResponseFilter {
    
    /**
     * These are request-context property keys, written by filterInner and read by
     * getResponseEntity. One records whether the circuit replaced or dropped the entity; the other
     * holds the media type of the replacement.
     */
    private static final String CIRCUIT_CHANGED_BODY = "circuit.changed.body";
    private static final String CIRCUIT_BODY_MEDIATYPE = "circuit.body.mediatype";

    protected CircuitResponseFilter(Circuit circuit) {
        super(circuit);
    }

    public void filter(final ContainerRequestContext requestContext,
            final ContainerResponseContext responseContext) {
        callDispose(new NamedCallable<ContainerResponse>() {
            @Override
            public ContainerResponse call() throws Exception {
                filterInner(requestContext, responseContext);
                return (ContainerResponse)responseContext;
            }

            @Override
            public String getName() {
                return "circuit response filter";
            }

        });
    }

    /**
     * Any exception thrown here, including a ParseException from an unparseable media type,
     * becomes a 500 through callDispose. A failing circuit surfaces with the status it left in the
     * message.
     */
    private void filterInner(ContainerRequestContext requestContext,
            ContainerResponseContext responseContext)
            throws IOException, ParseException {
        final HTTPMessage msg = httpMessageFactory.createMessage(getHttpRequest());

        try {
            // The extra parameters go in first, so the status, headers and body set below override
            // any entries with the same keys.
            msg.putAll(getExtraMessageParams(requestContext, responseContext));

            // * add response status
            msg.put("http.response.status", responseContext.getStatus());

            // * add response fields
            msg.put("http.headers", toHeaderSet(responseContext));

            // * separate and add response body
            if (null != responseContext.getEntity()) {
                HeaderSet msgHeaders = (HeaderSet) msg.get("http.headers");
                if (msgHeaders == null) {
                    throw new IllegalArgumentException(
                            "No headers found in the response.");
                }
                // splits response message headers into content headers and message headers
                HeaderSet bodyHeaders = msgHeaders.separateContentHeaders();
                // A response without a media type yields a null content type.
                ContentType contentType = toContentType(responseContext.getMediaType());
                // get message body and put as bytes array
                InputStream bodyIn = getResponseBody(responseContext);
                Body body = Body.create(bodyHeaders, contentType, new InputStreamContentSource(bodyIn));
                msg.put("content.body", body);
            } else {
                // Without an entity, any body the factory derived from the servlet request is
                // removed, so the circuit sees none.
                msg.remove("content.body");
            }

            // * process
            invokeCircuit(msg);

            // * set response status and headers
            responseContext.setStatus((Integer) msg.get("http.response.status"));
            // Headers are replaced wholesale. toOutBoundHeaders keeps multiple values of one name
            // as separate entries.
            responseContext.getHeaders().clear();
            responseContext.getHeaders().putAll(
                    toOutBoundHeaders((HeaderSet) msg.get("http.headers")));

            // * add new body
            Body body = (Body) msg.get("content.body");
            
            if (null != body) {                                
                
                // The media type is derived from the body's content type. It picks the reader here
                // and is stored for getResponseEntity.
                MediaType mediaType = MediaType.valueOf(body.getContentType().getType());
                
                requestContext.setProperty(CIRCUIT_CHANGED_BODY, Boolean.TRUE);
                requestContext.setProperty(CIRCUIT_BODY_MEDIATYPE, mediaType);
                // In this branch the entity is read back as raw bytes regardless of its original
                // class. getResponseEntity converts those bytes on demand.
                Class bodyClass = byte[].class;
                
                ContainerResponse containerResponse = (ContainerResponse) responseContext;
                MessageBodyReader messageBodyReader = containerResponse.getRequestContext().getWorkers()
                            .getMessageBodyReader(bodyClass, bodyClass, responseContext.getEntityAnnotations(), mediaType);

                try(InputStream is = body.getInputStream(0)) {
                    Object entity = messageBodyReader.readFrom(bodyClass, bodyClass, responseContext.getEntityAnnotations(), mediaType, 
                        responseContext.getHeaders(), is);
                    responseContext.setEntity(entity);
                }
                // Body content headers are appended after the message headers, so a name present
                // in both gets both values.
                responseContext.getHeaders().putAll(toOutBoundHeaders(body.getHeaders()));
                
            } else {
                // The flag is true only when an entity existed and is now dropped. A response that
                // never had an entity records false.
                requestContext.setProperty(CIRCUIT_CHANGED_BODY, (null != responseContext.getEntity()));
                responseContext.setEntity(null);
            }
        }
        finally {
            msg.complete();
        }
    }

    private ContentType toContentType(MediaType mediaType) throws ParseException {
        return (null != mediaType) ? ((ContentType)ContentType.parser.parse(mediaType.toString())) : null;
    }

    private MultivaluedMap<String, Object> toOutBoundHeaders(HeaderSet msgHeaders) {
        MultivaluedMap<String, Object> outBoundHeaders = new MultivaluedHashMap<String, Object>();
        for (Map.Entry<String, HeaderSet.HeaderEntry> each : msgHeaders.entrySet()) {
            for (HeaderSet.Header h : each.getValue()) {
                outBoundHeaders.add(each.getKey(), h.toString());
            }
        }
        return outBoundHeaders;
    }

    /**
     * Copies each response header name into a HeaderSet. Set-Cookie is matched case-insensitively
     * and gets one header per entry of getCookies, or none if that map is empty. Every other name
     * gets getHeaderString, which joins repeated values with commas into a single header.
     */
    private HeaderSet toHeaderSet(ContainerResponseContext containerResponse) {
        final MultivaluedMap<String, Object> msgHeaders = containerResponse.getHeaders();

        HeaderSet result = new HeaderSet();

        for (Iterator<String> it = msgHeaders.keySet().iterator(); it.hasNext();) {
            final  String theKey = it.next();

            if (0 == theKey.compareToIgnoreCase("Set-Cookie")) {
                Map<String, NewCookie> cookies = containerResponse.getCookies();
                if (cookies.size() > 0) {
                    Iterator<Map.Entry<String, NewCookie>> itCookie = cookies.entrySet().iterator();
                    while (itCookie.hasNext()) {
                        result.addHeader(theKey, itCookie.next().getValue().toString());
                    }
                }
            } else {
                result.addHeader(theKey, containerResponse.getHeaderString(theKey));
            }
        }

        return result;
    }

    /**
     * Runs the Jersey writer chosen for the entity's class, generic type, annotations and media
     * type into an in-memory buffer. The whole serialized body is therefore held in memory and
     * returned as a fresh stream.
     */
    private InputStream getResponseBody(ContainerResponseContext responseContext) throws IOException {
                
        ContainerResponse response = (ContainerResponse)responseContext;
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        MessageBodyWriter messageBodyWriter = response.getRequestContext().getWorkers()
                    .getMessageBodyWriter(responseContext.getEntityClass(), responseContext.getEntityType(), 
                            responseContext.getEntityAnnotations(), response.getMediaType());

        messageBodyWriter.writeTo(response.getEntity(), responseContext.getEntityClass(),
                            responseContext.getEntityType(), responseContext.getEntityAnnotations(), 
                            response.getMediaType(), response.getHeaders(), baos);
        
        return new ByteArrayInputStream(baos.toByteArray());
     }
    
    /**
     * Returns the entity directly when it is already a clazz. Otherwise, if the circuit changed
     * the body, it deserializes the stored bytes with a reader for the recorded media type; for
     * example, after a circuit rewrote the body, asking for String reads the byte[] with a String
     * reader. It returns null when no reader fits, when reading throws IOException or
     * WebApplicationException, or when the body was untouched and the type differs.
     */
    public <T> T getResponseEntity(Class<T> clazz, ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        T result = null;
        // if the entity is already in the original type, return it
        if (clazz.isInstance(responseContext.getEntity())) 
            result = clazz.cast(responseContext.getEntity());
        // check if this was modified by a circuit, if yes, get it from the binary stream
        else if (Boolean.TRUE.equals(requestContext.getProperty(CIRCUIT_CHANGED_BODY))) 
            try {            
                MediaType mediaType = (MediaType)requestContext.getProperty(CIRCUIT_BODY_MEDIATYPE);
                ContainerResponse response = (ContainerResponse)responseContext;        
                MessageBodyReader messageBodyReader = response.getRequestContext().getWorkers()
                    .getMessageBodyReader(clazz, clazz, response.getEntityAnnotations(), mediaType);
                if (null == messageBodyReader)
                    return null;

                // In the changed case filterInner set a byte[] entity, and this cast relies on
                // that.
                byte[] entity = (byte[])response.getEntity();
                result = (T)messageBodyReader.readFrom(clazz, clazz, response.getEntityAnnotations(), mediaType, response.getHeaders(), new ByteArrayInputStream(entity));
            }
            catch(WebApplicationException | IOException ex) {
                Trace.verbose("Cannot deserialize response entity to " + clazz.getName());
                result = null;
            }
        // not a match, return null
        else
            result = null;
        return result;
    }
    
}
