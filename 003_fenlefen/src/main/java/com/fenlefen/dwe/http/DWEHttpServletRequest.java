/*
 * Servlet request adapter: most accessors are native calls, while attributes are kept in the
 * Hashtable this class extends. The int header, the full URL and the locales are built in Java
 * from those native accessors. The local address, local name and both port methods throw Error.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.trace.Trace;

import java.io.BufferedReader;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Servlet request view of a native request. Attributes live in this Hashtable itself, so a null
 * name throws NullPointerException.
 */
class DWEHttpServletRequest extends Hashtable<String, Object> implements HttpServletRequest {
    private static final long serialVersionUID = 1L;
    /**
     * Read once at class load, so a later change to the JVM default locale is not seen here.
     */
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();

    public native String getAuthType();
    public native String getContextPath();
    public native Cookie[] getCookies();
    public native long getDateHeader(String name);
    public native String getHeader(String name);
    public native Enumeration<String> getHeaderNames();
    public native Enumeration<String> getHeaders(String name);

    /**
     * Returns -1 when the header is absent, and 42 for a value of "42".
     */
    public int getIntHeader(String name) {
	String h = getHeader(name);
	if (h == null) return -1;
	// A non-numeric header throws NumberFormatException.
	return Integer.parseInt(h);
    }

    public native String getMethod();
    public native String getPathInfo();
    public native String getPathTranslated();
    public native String getQueryString();
    public native String getRemoteUser();
    public native String getRequestedSessionId();
    public native String getRequestURI();

    public StringBuffer getRequestURL() {
	StringBuffer url = new StringBuffer();
	String scheme = getScheme();
	int port   = getServerPort();
	String urlPath = getRequestURI();

	url.append(scheme);
	url.append("://");
	url.append(getServerName());
	if ((scheme.equals("http") && port != 80 ) || (scheme.equals("https") && port != 443)) {
	    url.append(':');
	    url.append(getServerPort());
	}
	url.append(urlPath);
	if (Trace.isDebugEnabled()) Trace.debug("getRequestURL is "+url);
	return url;
    }
    
    public native String getServletPath();
    public native HttpSession getSession(boolean create);
    public HttpSession getSession() { return getSession(true); }
    public native Principal getUserPrincipal();
    public native boolean isRequestedSessionIdFromCookie();
    public native boolean isRequestedSessionIdFromUrl();
    public native boolean isRequestedSessionIdFromURL();
    public native boolean isRequestedSessionIdValid();
    public native boolean isUserInRole(String role);
    public Object getAttribute(String name) { 
	return super.get(name);
    }
    /**
     * A null value removes the attribute, since a Hashtable cannot hold null values.
     */
    public void setAttribute(String name, Object o) {
	if (o == null) {
	    super.remove(name);
	    return;
	}
	super.put(name, o);
    }
    public Enumeration<String> getAttributeNames() { return super.keys(); }
    public native String getCharacterEncoding();
    public native int getContentLength();
    public native String getContentType();
    public native ServletInputStream getInputStream();
    public Locale getLocale() {
	String header = getHeader("Accept-Language");
	if (header == null) return DEFAULT_LOCALE;	
	// Only the first entry is used. "en-us, de" gives Locale("en","US") and "de" gives
	// Locale("de"). A header of just "," splits to an empty array and falls back to the default.
	String firstLocale[] = header.split(","); // 'en-us, de, en-uk'
	if (firstLocale.length < 1) return DEFAULT_LOCALE;
	String bits[] = firstLocale[0].split("-");
	if (bits.length < 1) return DEFAULT_LOCALE;
	String language = bits[0].toLowerCase();
	if (bits.length > 1) {
	    String country = bits[1].toUpperCase();
	    return new Locale(language, country);
	}
	return new Locale(language);
    }
    
    /**
     * Always a single-element enumeration holding getLocale's result.
     */
    public Enumeration<Locale> getLocales() { 
	List<Locale> l = new ArrayList<Locale>(1);
	l.add(getLocale());
	return Collections.enumeration(l);
    }
    
    /**
     * These accessors throw Error rather than returning a value.
     */
    public int getLocalPort() { throw new Error("getLocalPort not implemented"); }
    public String getLocalAddr() { throw new Error("getLocalAddr not implemented"); }
    public String getLocalName() { throw new Error("getLocalName not implemented"); }
    public int getRemotePort() { throw new Error("getRemotePort not implemented"); }

    public native String getParameter(String name);
    public native Map<String, String[]> getParameterMap();
    public native Enumeration<String> getParameterNames();
    public native String[] getParameterValues(String name);
    public native String getProtocol();
    public native BufferedReader getReader();
    public native String getRealPath(String path);
    public native String getRemoteAddr();
    public native String getRemoteHost();
    public native String getScheme(); 
    public native RequestDispatcher getRequestDispatcher(String path);
    public native String getServerName();
    public native int getServerPort();
    public native boolean isSecure();
    public void removeAttribute(String name) {
	super.remove(name);
    }
    public native void setCharacterEncoding(String encoding);

    /**
     * Set only by the constructor; no Java code here reads it.
     */
    long cookie;

    DWEHttpServletRequest(long cookie) {
        this.cookie = cookie;
    }

}
