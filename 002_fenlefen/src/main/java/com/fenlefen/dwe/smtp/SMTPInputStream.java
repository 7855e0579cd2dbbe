package com.fenlefen.dwe.smtp;

import java.io.IOException;
import java.io.InputStream;

/*
 * Input stream whose data is read from the native SMTP layer.
 */
public class SMTPInputStream extends InputStream
{
    private byte[] oneByte;
    private long cookie;

    /**
     * Private constructor
     */
    private SMTPInputStream(long cookie)
    {
    	this.cookie = cookie;
    }

    /*
     * Reads the specified number of bytes
     */
    @Override
    public native int read(byte[] buf, int offset, int length);

    /**
     * Read one byte of data.
     */
    @Override
    public int read( ) throws IOException
    {
	    if (oneByte == null) oneByte = new byte[1];
	    int rc = read(oneByte);
	    // The signed byte is mapped to 0..255, e.g. -1 gives 255 and 5 gives 5. A read of 0 bytes
	    // is reported as end of stream.
	    return (rc > 0) ? (oneByte[0] + 256) % 256 : -1;
    }

}
