/*
 * Wraps a Jackson JsonNode tree as a message body. parse reads the tree from a stream,
 * writeContent writes it back as pretty-printed UTF-8 JSON, and purgeContent drops it. A body made
 * by Factory starts with no tree, while createBody starts with an empty object node. The static
 * locate and getJSON find the body in a Message under "content.body", taking the start part when
 * that body is compound.
 */
package com.fenlefen.mime;

import com.fenlefen.circuit.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

///////////////////////////////////////////////////////////////////////////////////////
// message body holding a parsed JSON tree
// extends Body
///////////////////////////////////////////////////////////////////////////////////////
public class JSONBody extends Body {
	public static final String JSON_MEDIA_TYPE = "application/json";
	public static final ContentType CT_JSON = new ContentType(ContentType.Authority.MIME, JSON_MEDIA_TYPE);
	/**
	 * Null until a tree is passed to the constructor or parse runs; contentAvailable reports
	 * exactly this field.
	 */
	JsonNode rootNode;
	
	/**
	 * Returns the tree as held, without parsing, so it can be null where getJSON would parse
	 * first.
	 */
	public JsonNode getJsonNode() {
		return rootNode;
	}
	
	public static final class Factory implements BodyFactory {
		@Override
		public Body createBodypart(HeaderSet headers, ContentType ct) {
			return new JSONBody(headers,ct,null);
		}
	}	
	
	public static JSONBody createBody() {
		HeaderSet headers = new HeaderSet();
		headers.addHeader(MimeConstants.CONTENT_TYPE, "application/json");
		return new JSONBody(headers, CT_JSON, (new ObjectMapper()).createObjectNode());		
		
	}
	public JSONBody(HeaderSet headers, ContentType contentType, JsonNode json) {
		super(headers, contentType);
		// A null argument leaves rootNode unset, so contentAvailable stays false until the content
		// is parsed.
		if (json != null) {
			rootNode = json;
		}
	}

	public JsonNode getJSON() throws IOException {
		parse();
		return rootNode;
	}
	
	public static JsonNode getJSON(Message m) throws IOException {
		JSONBody body = JSONBody.locate(m);
		return body.getJSON();
	}
	

	/**
	 * Any body that is not a JSONBody, whether at the root or as the start part, surfaces as an
	 * IOException with the ClassCastException as its cause.
	 */
	public static JSONBody locate(Message m) throws IOException {
		Body root = (Body)m.get("content.body");
		if (root == null) {
			throw new IOException("no content body in message");
		}
		try {
			JSONBody jsonBody;

			if (root instanceof CompoundBody) {

				CompoundBody compound = (CompoundBody)root;
				jsonBody = (JSONBody) compound.getStartPart();

			} else {
				jsonBody = (JSONBody)root;
			}
			
			return jsonBody;
		} catch (ClassCastException cce) {

			IOException ioe = new IOException("No JSON body found");
			ioe.initCause(cce);
			throw ioe;
		}
	}
	
	@Override
	public void writeContent(OutputStream os, int flags) throws IOException {
		JsonFactory fac = new JsonFactory();
		// The writer encodes the JSON text as UTF-8.
		Writer out = new OutputStreamWriter(os, "UTF-8");
		// Keeps gen.close() from also closing the caller's stream, so more bytes can follow the
		// JSON.
		fac.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
		JsonGenerator gen = fac.createJsonGenerator(out);
		gen.useDefaultPrettyPrinter();
		ObjectMapper mapper = new ObjectMapper();
		mapper.writeTree(gen, rootNode);
		// Flushing pushes the text through the UTF-8 writer to os before the generator closes.
		gen.flush();
		gen.close();
		
		
	}
	@Override
	protected void parse(InputStream is) throws IOException {
		JsonFactory fac = new JsonFactory();
		JsonParser parser = fac.createJsonParser(is);
		ObjectMapper mapper = new ObjectMapper();
		rootNode = mapper.readTree(parser);
		
	}
	@Override
	protected void purgeContent() {
		rootNode = null;
		
	}
	
	@Override
	public boolean contentAvailable(){
		return ( rootNode != null );
	}
}
