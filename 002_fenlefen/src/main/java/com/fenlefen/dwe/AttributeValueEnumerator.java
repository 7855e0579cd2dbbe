/*
 * Enumerates attribute values as strings through native hasMoreElements and nextElement, both
 * keyed by the cookie given at construction.
 */
package com.fenlefen.dwe;

import java.util.Enumeration;

class AttributeValueEnumerator implements Enumeration<String> {
    long cookie, txn;
    
    AttributeValueEnumerator(long cookie) {
        this.cookie = cookie;
    }

    public native boolean hasMoreElements();
    
    public native String nextElement();
}
