package com.fenlefen.dwe;

/**
 * Object created by ConnectionCache.
 *
 */
public class CachedConnection {
    /**
     * Native handle; the package-private constructor keeps creation inside this package.
     */
    long cookie;
    public native void dispose();

    CachedConnection(long cookie) { this.cookie=cookie; }
}
