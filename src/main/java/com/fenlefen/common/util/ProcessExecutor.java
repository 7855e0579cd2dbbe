package com.fenlefen.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import com.fenlefen.trace.Trace;

/**
 * Runs an operating system command and waits for it. What the command writes to its error
 * stream is kept in {@link #err}.
 */
public class ProcessExecutor
{
    /** The error output of the last command. */
    protected StringBuffer err = new StringBuffer();

    /**
     * @param command the program and its arguments
     * @param env the environment as name=value, or null for this process's environment
     * @param dir the working folder, or null for this process's
     * @param errbuff receives the error output too
     * @return the exit code of the command, or -1 when it could not be run
     */
    public int execute(String[] command, String[] env, File dir, StringBuffer errbuff)
    {
        err.setLength(0);
        try
        {
            Process p = Runtime.getRuntime().exec(command, env, dir);
            p.getOutputStream().close();
            Thread out = drain(p.getInputStream(), null);
            Thread error = drain(p.getErrorStream(), err);
            int rc = p.waitFor();
            out.join();
            error.join();
            if (errbuff != null)
                errbuff.append(err);
            return rc;
        }
        catch (IOException e)
        {
            Trace.error("cannot run " + command[0], e);
            if (errbuff != null)
                errbuff.append(e.getMessage());
            return -1;
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    private static Thread drain(final InputStream in, final StringBuffer into)
    {
        Thread t = new Thread(() ->
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try
            {
                in.transferTo(b);
            }
            catch (IOException e)
            {
                // the process went away; keep what was read
            }
            if (into != null)
                into.append(b.toString());
        });
        t.setDaemon(true);
        t.start();
        return t;
    }
}
