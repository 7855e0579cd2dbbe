/*
 * Adapts a request held behind the cookie handle to the servlet HttpServletRequest interface, with
 * most accessors implemented natively. The Java side derives the int header, the full request URL
 * and the locale from native values. It keeps request attributes in a local map rather than
 * passing them to native code. getSession() and getLocales delegate to their fuller counterparts.
 * getLocalPort, getLocalAddr, getLocalName and getRemotePort are not supported and throw Error.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.trace.Trace;

import java.io.BufferedReader;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

class DWEHttpServletRequest implements HttpServletRequest {
    long cookie;
    private static final long serialVersionUID = 1L;

    public native String getAuthType();
    public native String getContextPath();
    public native Cookie[] getCookies();
    public native long getDateHeader(String name);
    public native String getHeader(String name);
    public native Enumeration<String> getHeaderNames();
    public native Enumeration<String> getHeaders(String name);
    /**
     * Returns -1 when the header is absent; throws NumberFormatException when it is not a decimal
     * integer, because parseInt rejects it.
     */
    public int getIntHeader(String name) {
	String h = this.getHeader(name);
	if (h == null)
	    return -1;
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
        int port = getServerPort();
        String urlPath = getRequestURI();

        url.append(scheme);
        url.append("://");
        url.append(getServerName());
        if ((scheme.equals("http") && (port != 80))
            || (scheme.equals("https") && (port != 443))) {
            url.append(':');
            url.append(getServerPort());
        }
        url.append(urlPath);
        if (Trace.isDebugEnabled())
            Trace.debug("getRequestURL is " + url);
        return url;
    }
    
    public native String getServletPath();
    public native HttpSession getSession(boolean create);
    public HttpSession getSession() {
	return getSession(true);
    }
    public native Principal getUserPrincipal();
    public native boolean isRequestedSessionIdFromCookie();
    public native boolean isRequestedSessionIdFromUrl();
    public native boolean isRequestedSessionIdFromURL();
    public native boolean isRequestedSessionIdValid();
    public native boolean isUserInRole(String role);

    /** attribs persist the getAttribute/setAttribute for the request.
     *  between the filter & servlet the attribute is stored in a local 
     *  hashmap.  This duplicates the behaviour of the HttpServletRequest.
     */
    private final Map<String, Object> attribs = new HashMap<String, Object>();

    /** Returns the value stored locally for this request.
     */
    public Object getAttribute(String name) {
	return attribs.get(name);
    }

    public void setAttribute(String name, Object o) {
	attribs.put(name,o);
    }

    /**
     * The enumeration walks the live key set of the HashMap, so setting or removing attributes
     * while it is being read can make it throw ConcurrentModificationException.
     */
    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(attribs.keySet());
    }

    public native String getCharacterEncoding();
    public native int getContentLength();
    public native String getContentType();
    public native ServletInputStream getInputStream();

    /**
     * Captured once when the class loads, so later changes to the JVM default locale are not seen
     * here.
     */
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();

    /**
     * Takes only the first Accept-Language entry and ignores quality values, so later entries are
     * never considered even if preferred. For example, "en-us;q=0.8, fr" gives "en-us;q=0.8", then
     * "en-us", then language "en" with country "US".
     */
    public Locale getLocale() {

        String header = getHeader("Accept-Language");

        if (header == null)
            return DEFAULT_LOCALE;

        String[] firstLocale = header.split(",");

        // A header made only of commas, such as ",", splits into an empty array, so the default
        // locale is returned.
        if (firstLocale.length < 1)
            return DEFAULT_LOCALE;

        String first = firstLocale[0];
        int semi = first.indexOf(';');
        if (semi >= 0)
            first = first.substring(0, semi);

        String[] bits = first.trim().split("-");

        // Likewise, a first entry made only of hyphens, such as "-", splits into nothing and falls
        // back to the default.
        if (bits.length < 1)
            return DEFAULT_LOCALE;

        String language = bits[0].toLowerCase();

        // Only the first two subtags are used, and the second is always treated as the country:
        // "zh-hant-tw" becomes language "zh" with country "HANT".
        if (bits.length > 1) {
            String country = bits[1].toUpperCase();
            return new Locale(language, country);
        } else {
            return new Locale(language);
        }
    }

    public Enumeration<Locale> getLocales() {

        // Always holds exactly the one locale chosen by getLocale.
        List<Locale> list = new ArrayList<Locale>(1);
        list.add(getLocale());

        return Collections.enumeration(list);
    }

    public int getLocalPort()       { throw new java.lang.Error("getLocalPort not implemented"); }
    public String getLocalAddr()    { throw new java.lang.Error("getLocalAddr not implemented"); }
    public String getLocalName()    { throw new java.lang.Error("getLocalName not implemented"); }
    public int getRemotePort()      { throw new java.lang.Error("getRemotePort not implemented"); }

    public native String getParameter(String name);
    public native Map<String,String[]> getParameterMap();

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
	attribs.remove(name);
    }
    public native void setCharacterEncoding(String encoding);

    /**
     * The handle is stored as given; the native methods of this class are the only other code
     * shown that could use it.
     */
    DWEHttpServletRequest(long cookie) {
        this.cookie = cookie;
    }
}
