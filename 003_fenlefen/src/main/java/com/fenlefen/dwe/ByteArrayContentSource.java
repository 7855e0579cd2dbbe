package com.fenlefen.dwe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * implementation of ContentSource for which stream access is backed by a byte array
 *
 */
public class ByteArrayContentSource extends ContentSource {
	private byte [] content;
	private int start,length;

	/**
	 * releases the backing byte array
	 */
	@Override
	public void purge() { content=null; }

	/**
	 * start is relative to this slice, and the array is shared, not copied. For example,
	 * slice(2,3) of a source starting at 10 wraps array bytes 12 to 14.
	 */
	public ContentSource slice(int start,int length) {
		return new ByteArrayContentSource(content,this.start+start,length);
	}
    /**
     * Like purge, this drops the array, so getInputStream and slice cannot be used afterwards.
     */
    public void close() { content=null; }
	@Override
	public InputStream getInputStream() throws IOException {
		return new ByteArrayInputStream(content,start,length);
	}
	/**
	 * all we do in the constructor is set the byte array; it is not copied.
	 * @param content
	 */
	public ByteArrayContentSource(byte [] content) { this(content,0,content.length); }
	/**
	 * start and length are not checked here; the caller keeps start+length within content.length.
	 */
	public ByteArrayContentSource(byte [] content,int start, int length) {
		this.content=content;
		this.start=start;
		this.length=length;
	}
	/**
	 * buffering an in-memory sting is easy!  Nothing to do
	 */
	@Override
	public void buffer() { }
	/**
	 * returns the length of the wrapped region
	 */
	@Override
	public long getLength() { return length; }
}
