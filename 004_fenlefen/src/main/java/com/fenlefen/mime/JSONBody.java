package com.fenlefen.mime;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.Util;
import com.fenlefen.dwe.InputStreamContentSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A body holding a Jackson tree. The raw bytes read during parsing are kept so that an unchanged
 * tree is written back exactly as received.
 */
public class JSONBody extends Body {

    public JsonNode getJsonNode() throws IOException {
        parse();
        return this.rootNode;
    }
        public static final class Factory implements BodyFactory {
                public Body createBodypart(HeaderSet headers, ContentType ct) {
                        // No tree yet; content comes from parsing the stream.
                        return new JSONBody(headers, ct, (JsonNode) null);
                }
        }

    public static JSONBody createBody() {
        HeaderSet cbp_headers = new HeaderSet();

        cbp_headers.addHeader("Content-Type",JSONBody.JSON_MEDIA_TYPE);

        return new JSONBody(cbp_headers, JSONBody.CT_JSON, new ObjectMapper().createObjectNode());
    }

    public static final String OPTION_JSON_PARSER_LEGACY = "com.axway.json.parser.legacy";
    public static final String JSON_MEDIA_TYPE = "application/json";

    public static final ContentType CT_JSON = new ContentType(ContentType.Authority.MIME, JSON_MEDIA_TYPE);

    private final ObjectMapper mapper = new ObjectMapper();
    JsonNode rootNode;
    InputStreamContentSource sourceBuffer = null;
    /**
     * Hash of the root node as parsed. While the root node still has this hash
     * on write, the buffered source content is relayed as received instead of
     * serialising the tree again.
     */
    int sourceHash = 0;

    public JSONBody(HeaderSet headersSource, ContentType type, JsonNode rootNode) {
        super(headersSource, type);
        // Trailing content after the first JSON value, such as "{} x", is rejected unless the
        // legacy system property is "true". The property is read per instance at construction.
        this.mapper.configure(DeserializationFeature.FAIL_ON_TRAILING_TOKENS, !Util.toBoolean(System.getProperty(OPTION_JSON_PARSER_LEGACY, "false")));
        // Value of the content body set in parameter, no parsing required.
        if (rootNode != null) {
            this.rootNode = rootNode;
        }        
    }
    
    public JsonNode getJSON() throws IOException {
        parse();
        return rootNode;
    }

    /**
     * Navigate a message hierarchy to locate a JSON body instance.
     * 
     * @param m
     *            holder for the given message - cannot be null
     * @return the root JSON node of the located body
     * @throws IOException if no JSON body is found or it cannot be parsed
     */
    public static JsonNode getJSON(Message m) throws IOException {
        JSONBody jsonBody = locate(m);
        return jsonBody.getJSON();
    }

    /**
     * Navigate a message hierarchy to locate a JSONBody instance
     * 
     * @param m
     *            holder for the given message - cannot be null
     * @return the located JSONBody instance
     * @throws IOException if the message has no body or it is not a JSON body
     */
    public static JSONBody locate(Message m) throws IOException {
        Body clientBody = (Body) m.get("content.body");
        if (clientBody == null)
                throw new IOException("no content body in message");

        try {
                JSONBody jsonBody;
                if (clientBody instanceof CompoundBody) {
                        CompoundBody soap = (CompoundBody) clientBody;
                        jsonBody = (JSONBody) soap.getStartPart();
                } else {
                        jsonBody = (JSONBody) clientBody;
                }
                return jsonBody;
        } catch (ClassCastException cce) {
                IOException ioe = new IOException("No JSON body found");
                ioe.initCause(cce);
                throw ioe;
        }
    }
    
    @Override
    public void writeContent(OutputStream os, int options) throws IOException {
        // rootNode must be set, by parsing or by the constructor, before writing. An equal hash
        // relays the buffered bytes, keeping the original layout.
        if (sourceBuffer != null && this.rootNode.hashCode() == this.sourceHash) {
            // Nothing has changed from sourceBuffer, so let's relay that and be done with it 
            sourceBuffer.relay(os, true);
            return;
        }
        
        // Raw buffer is invalid at this point
        purgeSourceBuffer();
        
        JsonFactory fac = new JsonFactory();
        // Output is pretty-printed, so a changed tree is not written in the input's layout.
        try (JsonGenerator gen = fac.createGenerator(new StopperStream(os))) {
            gen.useDefaultPrettyPrinter();
            this.mapper.writeTree(gen, rootNode);
            gen.flush();
        }
    }

    @Override
    protected void parse(InputStream inputStream) throws IOException {
        // The whole input is buffered before parsing so the same bytes stay available for relaying
        // on write.
        sourceBuffer = new InputStreamContentSource(new StopperInputStream(inputStream));
        sourceBuffer.buffer();
        
        JsonFactory fac = new JsonFactory();
        try (InputStream bis = sourceBuffer.getInputStream()) {
            try (JsonParser parser = fac.createParser(bis)) {
                this.rootNode = mapper.readTree(parser);
            }
            // readTree returns null when the stream holds no content, so an empty body is an
            // error.
            if (this.rootNode == null) {
                throw new IOException("failed to parse JSON body stream");
            }
            // Recorded only after a successful parse; an equal hash on write is taken to mean the
            // tree is unchanged.
            this.sourceHash = rootNode.hashCode();
        }
    }

    @Override
    protected void purgeContent() {
        purgeSourceBuffer();
        // Drops both the tree and the buffered bytes, so contentAvailable() turns false.
        rootNode = null;
    }
    
    private void purgeSourceBuffer() {
        if (sourceBuffer != null) {
            sourceBuffer.purge();
            sourceBuffer = null;
        }
    }

    @Override
    public boolean contentAvailable() {
        return rootNode != null;
    }
}
