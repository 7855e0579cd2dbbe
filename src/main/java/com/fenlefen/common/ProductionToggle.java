package com.fenlefen.common;

/**
 * A switch for production behaviour, set to "true" through a system property or an
 * environment variable.
 */
public class ProductionToggle
{
    private final String property;
    private final String environment;

    public ProductionToggle(String property, String environment)
    {
        this.property = property;
        this.environment = environment;
    }

    public boolean isEnabled()
    {
        String v = System.getProperty(property);
        if (v == null)
            v = System.getenv(environment);
        return Boolean.parseBoolean(v);
    }
}
