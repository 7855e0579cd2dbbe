package com.fenlefen.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fenlefen.trace.Trace;

/**
 * Reads and writes one object as a JSON file.
 */
public class JSONOnDisk<T>
{
    private static final ObjectMapper mapper = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * @return the object read from the file, or null when the file is missing or unreadable
     */
    public T read(File file, Class<T> type)
    {
        if (!file.isFile())
        {
            Trace.debug("no JSON file " + file);
            return null;
        }
        try
        {
            return mapper.readValue(file, type);
        }
        catch (IOException e)
        {
            Trace.error("cannot read JSON file " + file, e);
            return null;
        }
    }

    public T read(File dir, String name, Class<T> type)
    {
        return read(new File(dir, name), type);
    }

    /**
     * Writes the object to the file through a temporary file beside it, so readers never see a
     * half-written file.
     * @throws IllegalStateException when the file cannot be written
     */
    public void write(T object, File file)
    {
        try
        {
            File parent = file.getAbsoluteFile().getParentFile();
            parent.mkdirs();
            File tmp = File.createTempFile(file.getName(), ".tmp", parent);
            try
            {
                mapper.writeValue(tmp, object);
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            finally
            {
                tmp.delete();
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException("cannot write JSON file " + file + ": " + e.getMessage(), e);
        }
    }

    public void write(T object, File dir, String name)
    {
        write(object, new File(dir, name));
    }

    /**
     * Writes the object to dir/name after keeping the file it replaces as
     * dir/historyPrefix + fromVersion + ".json".
     */
    public void write(T object, File dir, String name, int fromVersion, String historyPrefix)
    {
        File file = new File(dir, name);
        if (file.isFile())
        {
            try
            {
                Files.copy(file.toPath(), new File(dir, historyPrefix + fromVersion + ".json").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            catch (IOException e)
            {
                throw new IllegalStateException("cannot keep the previous version of " + file + ": " + e.getMessage(), e);
            }
        }
        write(object, file);
    }

    public String asString(T object) throws IOException
    {
        return mapper.writeValueAsString(object);
    }
}
