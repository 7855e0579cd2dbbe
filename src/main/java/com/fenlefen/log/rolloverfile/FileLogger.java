package com.fenlefen.log.rolloverfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.fenlefen.trace.Trace;

/**
 * Writes lines to dir/name. When a line would take the file past the size limit, or when asked,
 * the file rolls over: name.(n-1) becomes name.n, ..., name becomes name.1 (name.1 is the
 * newest rolled file), and files past the kept number are deleted.
 */
public class FileLogger
{
    private final File dir;
    private final String name;
    private final long maxFileSize;
    private final int maxFiles;
    private OutputStream out;
    private long size;

    /**
     * @param append true to go on writing an existing file; false to roll it over first
     * @param unusedFlag an option this logger does not have; callers pass false
     * @param unusedOption an option this logger does not have; callers pass null
     */
    public FileLogger(File dir, String name, int maxFileSize, boolean append, int maxFiles, boolean unusedFlag, Object unusedOption)
    {
        this.dir = dir;
        this.name = name;
        this.maxFileSize = maxFileSize;
        this.maxFiles = maxFiles;
        File f = new File(dir, name);
        if (!append && f.length() > 0)
            roll();
    }

    /** Writes the text as one line. */
    public synchronized void write(String line)
    {
        byte[] b = (line + "\n").getBytes(StandardCharsets.UTF_8);
        try
        {
            if (out == null)
                open();
            if (size > 0 && size + b.length > maxFileSize)
            {
                closeFile();
                roll();
                open();
            }
            out.write(b);
            out.flush();
            size += b.length;
        }
        catch (IOException e)
        {
            Trace.error("cannot write to " + new File(dir, name), e);
            closeFile();
        }
    }

    /** Rolls the file over now, if it holds anything. */
    public synchronized void forceRoll()
    {
        closeFile();
        if (new File(dir, name).length() > 0)
            roll();
    }

    private void open() throws IOException
    {
        File f = new File(dir, name);
        out = new FileOutputStream(f, true);
        size = f.length();
    }

    private void closeFile()
    {
        if (out == null)
            return;
        try
        {
            out.close();
        }
        catch (IOException e)
        {
            Trace.error("cannot close " + new File(dir, name), e);
        }
        out = null;
    }

    private void roll()
    {
        new File(dir, name + "." + maxFiles).delete();
        for (int i = maxFiles - 1; i >= 1; i--)
        {
            File from = new File(dir, name + "." + i);
            if (from.exists())
                from.renameTo(new File(dir, name + "." + (i + 1)));
        }
        File current = new File(dir, name);
        if (maxFiles >= 1)
            current.renameTo(new File(dir, name + ".1"));
        else
            current.delete();
    }
}
