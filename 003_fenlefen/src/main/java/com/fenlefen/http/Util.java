/*
 * Static helpers for HTTP handling. getLine reads one CRLF-terminated line from a stream one byte
 * at a time. removeContentTransferEncoding strips the Content-Transfer-Encoding header from a MIME
 * body and, recursively, from the parts of a compound body.
 */
package com.fenlefen.http;

import com.fenlefen.mime.Body;
import com.fenlefen.mime.CompoundBody;
import com.fenlefen.mime.HeaderSet;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utility methods for processing HTTP communications.
 */
public abstract class Util 
{
  /**
   * Reads a CRLF-terminated line, without the terminator. Returns what was read if the stream ends first.
   */
  public static String getLine(InputStream is) throws IOException 
  {
    StringBuffer sb = new StringBuffer();
    while (true) {
      // Each byte is cast straight to a char, so bytes map to ISO-8859-1 characters and are not
      // decoded as UTF-8.
      int read = is.read();
      if (read == -1) {
        break;
      }
      char c = (char) read;
      // A CR is dropped only when LF follows, and a lone CR is kept, so the bytes a, CR, b, CR, LF
      // give "a\rb".
      while (c == '\r') {
        read = is.read();
        if (read == -1) {
          sb.append('\r');
          return sb.toString();
        }
        c = (char) read;
        if (c == '\n') {
          return sb.toString();
        }
        sb.append('\r');
      }
      sb.append(c);
    }
    return sb.toString();
  }
  
  public static boolean isConnectionHeader(String header) 
  {
    return header.startsWith("Connection");
  }
  
  /**
   * Read once at class load. If KEEP_CTE is set to any value, removal is skipped for every body.
   */
  private static boolean keepcte = System.getenv("KEEP_CTE") != null;

  public static void removeContentTransferEncoding(Body body) throws IOException {
    // Signed multipart bodies are left whole, including the headers of their parts.
    if (keepcte || body == null || "multipart/signed".equals(body.getContentType().getType())) {
      return;
    }
    final HeaderSet headers = body.getHeaders();
    headers.remove("Content-Transfer-Encoding");
    if (body instanceof com.fenlefen.mime.CompoundBody) {
      final CompoundBody compound = (CompoundBody)body;
      if (compound.contentAvailable()) {
        for (final Body child : compound.getParts()) {
          removeContentTransferEncoding(child);
        }
      }
    }
  }
}
