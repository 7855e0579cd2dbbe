package com.fenlefen.log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.fenlefen.circuit.Message;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;

/**
 * Writes the parts of a message that loggers keep.
 */
public class LogUtility
{
    private LogUtility()
    {
    }

    /** Writes the message's HTTP headers (http.headers), one per line; nothing if it has none. */
    public static void getHeaders(Message m, OutputStream os) throws IOException
    {
        Object headers = m.get("http.headers");
        if (headers instanceof HeaderSet)
            ((HeaderSet) headers).write(os, 0);
    }

    /**
     * Writes the message's body (content.body) without transfer encoding, at most maxKB
     * kilobytes of it; nothing if it has none.
     */
    public static void getBody(Message m, OutputStream os, int maxKB) throws IOException
    {
        Object body = m.get("content.body");
        if (!(body instanceof Body))
            return;
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        ((Body) body).write(all, Body.WRITE_NO_CTE);
        os.write(all.toByteArray(), 0, Math.min(all.size(), maxKB * 1024));
    }
}
