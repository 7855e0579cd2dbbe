/*
 * Holds a downstream HTTP response (status, text, headers, version, content, client transaction)
 * and copies it onto a message as the reply. buildResponseWithException builds a plain-text
 * response that describes an exception.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.dwe.ContentSource;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;

public class Response {
	public int code;
	public String text;
	public HeaderSet headers;
	public int versionMajor;
	public int versionMinor;
	public ContentSource content;
	public ClientTransaction transaction;

	public Response() {
	}

	/**
	 * Always writes version "1.1", whatever versionMajor and versionMinor hold. Body headers are
	 * split off by separateHeaders; a missing Content-Type becomes octet-stream, and null content
	 * gives a null body.
	 */
	public void buildReply(Message m) throws CircuitAbortException {
		m.put("http.response.version", "1.1");
		m.put("http.response.status", code);
		m.put("http.response.info", text);

		HeaderSet bodyHeaders = Transaction.separateHeaders(headers);

		m.put("http.headers", headers);

		ContentType contentType = (ContentType)bodyHeaders.getParsed(ContentType.parser);
		if (contentType == null) contentType = Body.CT_APP_OCTET_STREAM;

		Body b = content != null ? Body.create(bodyHeaders, contentType, content) : null;

		m.put("content.body", b);

		m.put("http.forwarding.finished", new Boolean(true));
	}

	public static Response buildResponseWithException(final int code, final Throwable exception) {
		final Response response = new Response();
		response.code = code;
		response.headers = new HeaderSet();

		// An IOException with message "timeout" gives "java.io.IOException : timeout", encoded in
		// the platform default charset. text stays null, so HTTPPlugin derives the reason phrase
		// from the code.
		final String message = exception.getClass().getName() + " : " + exception.getMessage();
		response.headers.addHeader("Content-Type", "text/plain");
		final byte[] messageBytes = message.getBytes();
		response.content = new ByteArrayContentSource(messageBytes, 0, messageBytes.length);

		return response;
	}
}
