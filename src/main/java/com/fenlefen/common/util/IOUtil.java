package com.fenlefen.common.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class IOUtil
{
    private IOUtil()
    {
    }

    /** Copies the stream to its end; neither stream is closed. */
    public static void copy(InputStream in, OutputStream out) throws IOException
    {
        FileUtil.relay(in, out);
    }

    /** Closes the stream, if any, ignoring a failure to close. */
    public static void closeQuietly(Closeable c)
    {
        if (c == null)
            return;
        try
        {
            c.close();
        }
        catch (IOException e)
        {
            // nothing to do: the stream is finished with
        }
    }
}
