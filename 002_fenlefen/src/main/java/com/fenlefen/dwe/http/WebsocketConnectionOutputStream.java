/*
 * An output stream whose bulk write and close are native operations tied to the cookie handle. It
 * registers itself with the current thread's Disposer when built, so its native dispose runs when
 * that thread's disposer scope is released.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.dispose.Disposable;
import com.fenlefen.dispose.Disposer;

import java.io.IOException;
import java.io.OutputStream;

public class WebsocketConnectionOutputStream extends OutputStream implements Disposable
{
	@SuppressWarnings("unused")
	private long cookie;

	
	public native void dispose();

	
	public WebsocketConnectionOutputStream(long cookie)
	{
		this.cookie = cookie;
		Disposer.addDisposableForThread(this);
	}
	
	byte [] onebyte;
	
	public void write(int b) throws IOException
	{
		if (onebyte == null)
			onebyte = new byte[1];
		onebyte[0] = (byte)b;
		// The single byte goes through write(byte[]) to the native write with offset 0 and length
		// 1; the one-byte array is allocated once and reused.
		write(onebyte);
	}

    @Override
    public void write(byte[] b) throws IOException
    {
            write(b, 0, b.length);
    }

		public native void write(
			byte[] b, 
			int offset, 
			int length
		) throws IOException;
	
		public native void close() throws IOException;

}
