package com.fenlefen.api.configuration;

/**
 * Represents a filter invoked when a Http request is received, to enable or disable a RESTful endpoint via Topology mode
 */
public class EmtRequestFilter
{
    private static boolean emtEnabled = false;

    /**
     * Set external management mode flag
     */
    public static void setEmtEnabled(boolean enabled)
    {
        emtEnabled=enabled;
    }

    /**
     * True when webservices should reject Engine-managed requests
     */
    public static boolean isEmtEnabled()
    {
        return emtEnabled;
    }
}
