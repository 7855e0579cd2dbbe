/*
 * Iterates attribute keys as Strings by calling native code with the cookie handle given at
 * construction.
 */
package com.fenlefen.dwe;

import java.util.Enumeration;

/**
 * Enumeration of attribute keys
 */
class AttributeEnumerator implements Enumeration<String> {
    long cookie;
    protected AttributeEnumerator(long cookie) { this.cookie = cookie; }

    public native boolean hasMoreElements();
    public native String nextElement();
}
