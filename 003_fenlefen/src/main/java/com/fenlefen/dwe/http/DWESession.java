/*
 * HttpSession with attributes kept in a Java Hashtable and the id fixed at construction, while
 * timing, context, isNew and invalidation are native. Attribute values that implement
 * HttpSessionBindingListener are told valueBound after being stored and valueUnbound after
 * removal, replacement or invalidate. The legacy value methods delegate to the attribute methods.
 */
package com.fenlefen.dwe.http;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

/**
 * 
 * Represents a servlet session backed by a native session object.
 *
 **/
class DWESession implements HttpSession {
    long cookie;
    private String id;
    
    public native HttpSessionContext getSessionContext();
    public native ServletContext getServletContext();
    public native int getMaxInactiveInterval();
    public native long getCreationTime();
    public native long getLastAccessedTime();
    private native void invalidateN(); // Don't call this directly - call invalidate()
    @Override public native void finalize();
    
    public native void setMaxInactiveInterval(int interval);
    
    public void invalidate() {
        // Every attribute is unbound before the native invalidation, but the attributes stay in
        // the map.
        for(Map.Entry<String, Object> e : attributes.entrySet()) unbind(e.getKey(), e.getValue());
        invalidateN();
    }
    
    /**
     * Hashtable rejects null names, so attribute calls with a null name throw
     * NullPointerException.
     */
    Hashtable<String, Object> attributes = new Hashtable<String, Object>();
    
    DWESession(String id, long cookie) {
	this.cookie = cookie;
	this.id = id;
    }

    public Object getAttribute(String name) {
	return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
	// The old value is removed and unbound before the new one is bound; storing the same listener
	// again gives valueUnbound, then valueBound. A null value just removes and unbinds the
	// old value.
	unbind(name, attributes.remove(name));
	if (value == null) return;
        attributes.put(name, value);
        if (value instanceof HttpSessionBindingListener) {
            HttpSessionBindingListener l = (HttpSessionBindingListener)value;
            l.valueBound(new HttpSessionBindingEvent(this, name, value));
        }        
    }

    public Enumeration getAttributeNames() {
	return attributes.keys();
    }
    
    public String getId() {
	return id;
    }

    public Object getValue(String name) { return getAttribute(name); }
    
    /**
     * Copies the current names into a new array, so later changes to the session do not alter it.
     */
    public String[] getValueNames() { 
	Vector<String> v = new Vector<String>();
	Enumeration e = getAttributeNames();
	while(e.hasMoreElements()) {
	    v.add((String)e.nextElement());
	}
	
	return v.toArray(new String[v.size()]);
    }

    public boolean isNew() { return isNewN(); }

    private native boolean isNewN();

    public void putValue(String name, Object value) {
	setAttribute(name, value);
    }
    
    private void unbind(String name, Object value) {
        // Hashtable.remove returns null for an absent name, so removing a missing attribute
        // notifies nobody.
        if(value==null) { return;}
        if (value instanceof HttpSessionBindingListener) {
            HttpSessionBindingListener l = (HttpSessionBindingListener)value;
            l.valueUnbound(new HttpSessionBindingEvent(this, name, value));
        }
    }
    
    public void removeAttribute(String name) {
        unbind(name, attributes.remove(name));
    }

    public void removeValue(String name) { removeAttribute(name); }
}
