/*
 * Reads and writes MIME multipart bodies. parse splits an input stream on the Content-Type
 * boundary and turns each part's headers and bytes into a child Body through Body.create. It also
 * keeps any bytes before the first boundary and after the last one, and writeContent rebuilds the
 * same layout from the child parts. The parsed flag tells contentAvailable whether the parts still
 * sit in the source stream. The constructor records the start parameter so the start part can be
 * found.
 */
package com.fenlefen.mime;

import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

///////////////////////////////////////////////////////////////////////////////////////
// more specific implementation of CompoundBody to handle the 
// MIME multipart content type
///////////////////////////////////////////////////////////////////////////////////////
public class Multipart extends CompoundBody {
  public static class Factory implements BodyFactory {
    @Override
    public Body createBodypart(HeaderSet headers, ContentType ct) {
      // A factory-made multipart has not read its parts yet, so contentAvailable then depends on
      // whether a source is set.
      Multipart mp = new Multipart(headers,ct);
      mp.parsed = false;
      return mp;
    }
  }  
  private static byte[] crlf = "\r\n".getBytes();
  private static byte[] dashdash = "--".getBytes();
  private static byte[] dashdashcrlf = "--\r\n".getBytes();

/**
 * Bytes before the first boundary and after the closing one, kept from parse so writeContent can
 * reproduce them; null for a multipart built in code.
 */
private ByteArrayOutputStream prologue;
private ByteArrayOutputStream epilogue;

//true when the content has been parsed otherwise false ie if it still resides in the source stream.
private boolean parsed = true;

@Override
public boolean contentAvailable() {
	return parsed || ( getSource() == null );
}

  @Override
  public void writeContent(OutputStream os, int flags) throws IOException {
    // Each part is framed by "--", the boundary and CRLF, then its headers, CRLF, its body and
    // CRLF. With boundary b1 and one part, the output is --b1 CRLF, headers, CRLF, body, CRLF,
    // then --b1-- CRLF.
    byte[] boundary = contentType.get("boundary").getBytes();

    // write the prologue
    if (prologue != null) {
      os.write(prologue.toByteArray());
    }

    // loop through each part and write it out
    for (Body child : getParts()) {
      os.write(dashdash);
      os.write(boundary);
      os.write(crlf);
      HeaderSet headers = child.getHeaders();
      headers.write(os, flags);
      os.write(crlf);
      child.write(os, flags);
      os.write(crlf);
    }
    os.write(dashdash);
    os.write(boundary);
    os.write(dashdashcrlf);

    // finally write the epilogue
    if (epilogue != null) {
      Trace.info("here",new Exception());
      os.write(epilogue.toByteArray());
    }
  }

  public Multipart(ContentType contentType) throws IOException {
    super(null, contentType);
  }

  public Multipart(HeaderSet headers, ContentType contentType) {
    super(headers, contentType);
    String start = contentType.get("start");
    if( start != null ) {
      if (ContentID.containsAngleBrackets(start)) {
        // For example, <root@x> becomes root@x and cid:root becomes root; any other form is kept
        // as given after a debug trace.
        start = start.substring(start.indexOf("<")+1, start.lastIndexOf(">"));
      } 
      // lets be nice and strip off a cid thing
      else if (start.startsWith("cid:")) {
        start = start.substring(4);
      }
      else {
    	  Trace.debug("unknown non-standard format for start field in multipart Content-Type - '" + start +"'");
      }
      setStartPartID(start);
    }
  }

  @Override
  public void parse(InputStream input) throws IOException {
	// Set before reading, so the flag is already true if a part fails part-way.
	parsed = true;
    String boundaryStr = contentType.get("boundary");

    // assumes the boundary does not contain multi-byte characters
    byte[] boundary = boundaryStr.getBytes("ASCII");
    BoundaryInputStream mimeIs = new BoundaryInputStream(input, boundary);

    Body part = null;
    while (mimeIs.nextPart()) {
      HeaderSet partHeaders = new HeaderSet();
      partHeaders.parseMIME(mimeIs);
      ContentType partCt = (ContentType)partHeaders.getParsed(ContentType.parser);
      InputStreamContentSource source;
      source = new InputStreamContentSource(mimeIs);
      // The part's bytes are buffered here, before nextPart moves the shared boundary stream on to
      // the next part.
      source.buffer();

      part = Body.create(partHeaders, partCt, source);	      
      addPart(part);
    }
    // The prologue and epilogue are only known once the loop has passed the closing boundary.
    prologue = mimeIs.prologue;
    epilogue = mimeIs.epilogue;
  }
}
