package com.fenlefen.common;

import java.io.FileNotFoundException;
import java.net.URL;

/**
 * Finds resources shipped on the class path.
 */
public class ResourceURL
{
    private ResourceURL()
    {
    }

    /**
     * @param location a class path location such as "com/x/y.xsl"
     * @throws FileNotFoundException when there is no such resource
     */
    public static URL get(String location) throws FileNotFoundException
    {
        URL url = ResourceURL.class.getClassLoader().getResource(location);
        if (url == null)
            throw new FileNotFoundException("no resource " + location);
        return url;
    }
}
