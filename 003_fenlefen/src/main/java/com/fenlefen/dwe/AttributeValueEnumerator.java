/*
 * Iterates attribute values as Strings by calling native code with the cookie handle given at
 * construction.
 */
package com.fenlefen.dwe;

import java.util.Enumeration;

/**
 * Enumeration of attribute values
 */
class AttributeValueEnumerator implements Enumeration<String> {
    long cookie;
    AttributeValueEnumerator(long cookie) { this.cookie = cookie; }

    public native boolean hasMoreElements();
    public native String nextElement();
}
