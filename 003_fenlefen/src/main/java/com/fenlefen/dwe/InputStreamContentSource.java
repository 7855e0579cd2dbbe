package com.fenlefen.dwe;

import com.fenlefen.trace.Trace;

import java.io.IOException;

public class InputStreamContentSource extends ContentSource{

	// these both represent the content and only one(or neither) can be non-null at any time.
	private java.io.InputStream source;
	private NativeContentSource buffer;
	
	/**
	 * Drains the stream into a native buffer once, closing and dropping the stream so only the
	 * buffer holds the content; later calls do nothing.
	 */
	public void buffer() throws IOException{
		if(buffer == null){
			// Once getInputStream has handed out the stream, the content is no longer held here.
			if(source == null) throw new IOException("content already handed out");
			ContentBuffer os = new ContentBuffer();
			try{
				com.fenlefen.system.Util.relay(source, os);
			} catch (IOException e){
				os.close();
				os.asSource().purge();
				throw e;
			}
			os.close();
			source.close();
			source = null;
			buffer = os.asSource();
		}
	}
	
	
	// returns immediately with the buffered version if there is one
	public java.io.InputStream getInputStream() throws IOException{
		if(buffer != null){
			return buffer.getInputStream();
		}
		// The unbuffered stream can be handed out only once; a second call returns null.
		java.io.InputStream is = source;
		source = null;
		return is;
	}

	public long getLength() throws IOException{
		// The length of a raw stream is unknown, so it is buffered first.
		buffer();
		return buffer.getLength();
	}
	
	public InputStreamContentSource(java.io.InputStream stream){
		source = stream;
	}

	public void purge(){
		if(buffer != null) buffer.purge();
		if(source != null){
			try{
				source.close();
			} catch (Exception e){
				Trace.error("failed to close content source", e);
			}
		}
	}

}
