/*
 * Keeps a body's bytes uninterpreted. parse copies the whole input stream into a ContentBuffer,
 * writeContent replays that buffer to the output, and purgeContent releases it.
 */
package com.fenlefen.mime;

import com.fenlefen.dwe.ContentBuffer;
import com.fenlefen.dwe.ContentSource;
import com.fenlefen.system.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RawBody extends Body
{
private ContentSource rawSource = null;

@Override
public long getContentLength( int flags) throws IOException
{
	// Parsing first makes sure the buffer exists before its length is read.
	parse();
	return rawSource.getLength();
}

@Override
public boolean contentAvailable() {
	return rawSource != null;	
}

public RawBody(HeaderSet headers, ContentType contentType) {
  super(headers, contentType);
}

@Override
public void parse(InputStream is) throws IOException 
{
	// Only the first stream is read; later calls keep the existing buffer.
	if(rawSource == null){		
		ContentBuffer buf = new ContentBuffer();
		Util.relay(is,buf);
		buf.close();
		rawSource = buf.asSource();
	}
}

  @Override
  public void writeContent(OutputStream ios, int flags)
	throws IOException

{
	InputStream is = rawSource.getInputStream();
	try {
		Util.relay(is,ios);		
	} finally {
		// The stream taken from the source is closed even when relaying fails.
		is.close();
	}
}

@Override
public void purgeContent() {
	if(rawSource != null) {
		rawSource.purge();	
		rawSource = null;
	}
}

}
