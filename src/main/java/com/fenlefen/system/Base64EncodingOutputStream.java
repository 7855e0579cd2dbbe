package com.fenlefen.system;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Writes Base64 text (MIME: lines of 76 characters, CRLF) of what is written to it. close()
 * writes the last characters and padding; the stream below stays open.
 */
public class Base64EncodingOutputStream extends FilterOutputStream
{
    public Base64EncodingOutputStream(final OutputStream os)
    {
        super(Base64.getMimeEncoder().wrap(new FilterOutputStream(os)
        {
            public void write(byte[] b, int off, int len) throws IOException
            {
                out.write(b, off, len);
            }

            public void close() throws IOException
            {
                flush();
            }
        }));
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
    }
}
