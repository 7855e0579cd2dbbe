package com.fenlefen.system;

/**
 * Process-wide settings, kept as system properties.
 */
public class Config
{
    private Config()
    {
    }

    public static void setProp(String name, String value)
    {
        System.setProperty(name, value);
    }
}
