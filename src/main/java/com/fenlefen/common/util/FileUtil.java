package com.fenlefen.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers.
 */
public class FileUtil
{
    private FileUtil()
    {
    }

    /**
     * @return the text after the last dot of the file name (not of its folders), or "" when the
     * name has no dot
     */
    public static String getExtension(String path)
    {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** Reads the whole file as UTF-8 text. */
    public static String loadFileAsString(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Writes the bytes to the file, replacing what it held. */
    public static void saveFile(File file, byte[] contents) throws IOException
    {
        Files.write(file.toPath(), contents);
    }

    public static void saveFile(String path, byte[] contents) throws IOException
    {
        saveFile(new File(path), contents);
    }

    /** Copies the stream to its end; neither stream is closed. */
    public static void relay(InputStream in, OutputStream out) throws IOException
    {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; )
            out.write(buf, 0, n);
    }
}
