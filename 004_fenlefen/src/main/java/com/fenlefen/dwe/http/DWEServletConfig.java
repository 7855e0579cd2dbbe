/*
 * Implements ServletConfig with the servlet name and context taken from native methods. Init
 * parameters come from a Hashtable that is fetched natively on first use and cached in ht by each
 * of the three parameter methods. Because all reads go through that cached table, a value put by
 * setInitParameter is seen by later getInitParameter and getInitParameterNames calls.
 */
package com.fenlefen.dwe.http;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class DWEServletConfig implements ServletConfig {
    /**
     * Stays null until the first parameter call fills it from getInitParameterHashtable.
     */
    private Hashtable ht;
    long cookie;

    public native Hashtable getInitParameterHashtable();
    public native ServletContext getServletContext();
    public native String getServletName();

    public DWEServletConfig(long cookie) {
        this.cookie=cookie;
    }

    public Enumeration getInitParameterNames() {
        if (ht==null) ht=getInitParameterHashtable();
        return ht.keys();
    }

    public String getInitParameter(String name) {
        if (ht==null) ht=getInitParameterHashtable();
        // Casting the stored value to String throws ClassCastException if setInitParameter stored
        // a value of another type under this name.
        return (String) ht.get(name);
    }

    public void setInitParameter(Object key,Object val) {
        if (ht==null) ht=getInitParameterHashtable();
        ht.put(key,val);
    }
}
