package com.fenlefen.dwe.http;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.dwe.ContentSource;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.trace.Trace;

public class Response {
	public int code;
	public String text;
	public HeaderSet headers;
	public int versionMajor, versionMinor;
	public ContentSource content;
	public ClientTransaction transaction;
	
	/**
	 *  Update the specified message with the values in the given response.
	 * @param m the message to update
	 */
	public void buildReply(Message m) throws CircuitAbortException {
    	buildReply(m, null);
    }
	
	/**
	 *  Update the specified message with the values in the given response.
	 *  Optionally pass in request HTTP method if this reply is from a HEAD request
	 * @param m the message to update
	 * @param httpMethod the request HTTP method, or null
	 */
	public void buildReply(Message m, String httpMethod) throws CircuitAbortException {
		// The version is always recorded as "1.1"; versionMajor and versionMinor are not used
		// here.
		m.put("http.response.version", "1.1");
		m.put("http.response.status", code);
		m.put("http.response.info", text);

		// Read from the full header set before the content headers are split off, so the HEAD
		// branch below can still get the length.
		HeaderSet.HeaderEntry contentLengthEntry = headers.getHeaderEntry("Content-Length");
		
		HeaderSet contentHeaders = headers.separateContentHeaders();

        m.put("http.headers", headers);
        
        ContentType ct = (ContentType) contentHeaders.getParsed(ContentType.parser);
        if (ct == null)
        	ct = Body.CT_APP_OCTET_STREAM;

        
        Body b = null;
        // A HEAD reply with no content reads no body bytes. The length stays -1 when
        // Content-Length is absent or does not parse; "Content-Length: 512" gives 512.
        if (content == null && httpMethod != null && httpMethod.equals("HEAD")) {
	        //no need to read any byte from source if http method is HEAD, just use headers from the current response and read the Content-Length if there is one
        	long len = -1;
         	if (contentLengthEntry != null && contentLengthEntry.size() > 0) {
         	    try { len = Long.parseLong(contentLengthEntry.get(0).toString()); } catch(Exception e) { Trace.debug("Failed to parse response Content-Length header of HEAD response",e); }
         	}
         	b = new HTTPHeadBody(contentHeaders, len, ct);
         	content = b.getSource();
         }
        else {
        	// With no content and no HEAD method, the body stays null and content.body is stored
        	// as null.
        	if (content != null)
        		b = Body.create(contentHeaders, ct, content);
		}

        m.put("content.body", b);
        m.put("http.forwarding.finished", new Boolean(true));
	}
	
	/**
	 * Build a plain text response with the exception details in the response body.
	 * @param code response code
	 * @param cause the exception to report
	 * @return the response
	 */
	public static Response buildResponseWithException(int code, Throwable cause) {
		Response resp = new Response();
		resp.code = code;
		resp.headers = new HeaderSet();
		// For example "java.io.IOException : timed out". A null message appears as the text
		// "null".
		String resContent = cause.getClass().getName()+" : "+cause.getMessage();
		resp.headers.addHeader("Content-Type", "text/plain");
		// The bytes use the platform default charset, while Content-Type names no charset.
		byte[] resBytes = resContent.getBytes();
		resp.content = new ByteArrayContentSource(resBytes, 0, resBytes.length);
		return resp;
	}
}
