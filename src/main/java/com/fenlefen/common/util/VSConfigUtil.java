package com.fenlefen.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.fenlefen.trace.Trace;

/**
 * Reads the connection details of a configuration store from a properties file: the key "url"
 * gives the store's URL, every other key is copied into the credentials.
 */
public class VSConfigUtil
{
    protected VSConfigUtil()
    {
    }

    /**
     * @return the URL in the file, or null when the file is missing or unreadable
     */
    public static String getConnectionDetails(File file, Properties credentials)
    {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file))
        {
            p.load(in);
        }
        catch (IOException e)
        {
            Trace.debug("no connection details in " + file + ": " + e.getMessage());
            return null;
        }
        for (String name : p.stringPropertyNames())
        {
            if (!name.equals("url"))
                credentials.setProperty(name, p.getProperty(name));
        }
        return p.getProperty("url");
    }
}
