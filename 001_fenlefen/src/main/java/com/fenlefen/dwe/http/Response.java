/*
 * Holds an HTTP response's status, reason text, headers and content, and copies them onto a
 * Message as the reply; buildResponseWithException produces a text/plain response that describes a
 * Throwable.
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
   public int           code;
   public String        text;
   public HeaderSet     headers;
   public int           versionMajor;
   public int           versionMinor;
   public ContentSource content;

   public ClientTransaction transaction;

   /**
    * Writes status, text and a fixed version "1.1" onto the message; headers must be set first.
    * Content headers are split off into the body's own set, the content type defaults to
    * octet-stream, the body is null without content, and forwarding is marked finished.
    */
   public void buildReply(Message m) throws CircuitAbortException {
      m.put("http.response.version", "1.1");
      m.put("http.response.status", code);
      m.put("http.response.info", text);

      HeaderSet bodyHeaders = headers.separateContentHeaders();
      m.put("http.headers", headers);
      ContentType contentType = (ContentType)bodyHeaders.getParsed(ContentType.parser);
      if (contentType == null)
         contentType = Body.CT_APP_OCTET_STREAM;
      Body b = (content != null) ? Body.create(bodyHeaders, contentType, content) : null;
      m.put("content.body", b);

      m.put("http.forwarding.finished", new Boolean(true));
   }

   public static Response buildResponseWithException(int code,
                                                     Throwable exception){
      final Response response = new Response();
      response.code = code;
      response.headers = new HeaderSet();
      // E.g. "java.io.IOException : timed out"; text stays null, so a later reply carries no
      // reason text, and the bytes use the platform default charset.
      String message = exception.getClass().getName() + " : " + exception.getMessage();
      response.headers.addHeader("Content-Type", "text/plain");
      byte[] messageBytes = message.getBytes();
      response.content = new ByteArrayContentSource(messageBytes, 0, messageBytes.length);
      return response;
   }
}
