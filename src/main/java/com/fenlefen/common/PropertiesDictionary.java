/*
 * Exposes a Properties object as a Dictionary, so selectors can look names up in it.
 */
package com.fenlefen.common;

import java.util.Properties;

/**
 * Properties read as a dictionary.
 */
public class PropertiesDictionary implements Dictionary
{
    private final Properties properties;

    public PropertiesDictionary(Properties properties)
    {
        this.properties = properties;
    }

    public Object get(String key)
    {
        // Searches the defaults too; a non-String value reads as null.
        return properties.getProperty(key);
    }
}
