/*
 * Servlet config whose name and context come from native calls; init parameters are fetched once
 * from native code into a cached Hashtable.
 */
package com.fenlefen.dwe.http;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

class DWEServletConfig implements ServletConfig {
    public native Hashtable getInitParameterHashtable();
    public native ServletContext getServletContext();
    public native String getServletName();

    private Hashtable ht;
    public Enumeration getInitParameterNames() {
	// Both parameter accessors share this lazy fill, so whichever runs first performs the single
	// native fetch.
	if (ht == null) {
	    ht = getInitParameterHashtable();
	}

	return ht.keys();
    }

    public String getInitParameter(String name) {
	if (ht == null) {
	    ht = getInitParameterHashtable();
	}

	return (String) ht.get(name);
    }

    public DWEServletConfig(long cookie) {
	this.cookie = cookie;
    }

    long cookie;	// Pointer to native servlet object
}
