/*
 * Presents a native request as a servlet HttpServletRequest. Most accessors are native methods on
 * an instance constructed with a native handle. Attributes live only in a Java HashMap. The
 * request URL, the locale and integer headers are worked out in Java from the native getters
 * getScheme, getServerPort, getRequestURI, getServerName and getHeader. The local and remote
 * address and port accessors throw Error instead of returning a value.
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

import org.apache.commons.lang.StringUtils;

class DWEHttpServletRequest implements HttpServletRequest {
    private static final long serialVersionUID = 1L;
    /**
     * Native handle supplied by the package-private constructor.
     */
    long cookie;
    /**
     * Captured once when the class loads, so a later Locale.setDefault does not change the
     * fallback locale.
     */
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();
    /**
     * Attributes are held only here. Because HashMap.put stores nulls, setAttribute(name, null)
     * keeps the name listed by getAttributeNames instead of removing it.
     */
    private final Map<String, Object> attribs = new HashMap<String, Object>();

    public native String getAuthType();
    public native String getContextPath();
    public native Cookie[] getCookies();
    public native long getDateHeader(String name);
    @Override public native String getHeader(String name);
    public native Enumeration<String> getHeaderNames();
    public native Enumeration<String> getHeaders(String name);

    /**
     * An absent header gives -1; a non-numeric one throws NumberFormatException.
     */
    public int getIntHeader(String name) {
        // Integer.parseInt does no trimming, so a value such as " 42" throws while "42" gives 42.
        String h = getHeader(name);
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
    @Override public native String getRequestURI();

    public StringBuffer getRequestURL() {
        StringBuffer url = new StringBuffer();
        String scheme = this.getScheme();
        int port = this.getServerPort();
        String urlPath = this.getRequestURI();
        url.append(scheme);
        url.append("://");
        // Add Host header to URL
        String hostHeader = getHeader("Host");
        if (StringUtils.isNotEmpty(hostHeader)) {
            url.append(hostHeader);
        } else {
            url.append(this.getServerName());
            // Add port back to URL
            boolean nonDefaultHttpPort = scheme.equals("http") && port != 80;
            boolean nonDefaultHttpsPort = scheme.equals("https") && port != 443;
            if (nonDefaultHttpPort || nonDefaultHttpsPort) {
                url.append(':');
                url.append(this.getServerPort());
            }
        }
        url.append(urlPath);
        // The guard skips building the debug string when debug tracing is off.
        if (Trace.isDebugEnabled()) {
            Trace.debug("getRequestURL is " + url);
        }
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

    public Object getAttribute(String name) {
        return attribs.get(name);
    }

    public void setAttribute(String name, Object o) {
        attribs.put(name, o);
    }

    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(attribs.keySet());
    }

    public native String getCharacterEncoding();
    public native int getContentLength();
    public native String getContentType();
    public native ServletInputStream getInputStream();
    
    /**
     * For example, "en-us;q=0.8, fr" gives the first entry "en-us;q=0.8", which is trimmed to
     * "en-us", split into [en, us] and returned as Locale("en", "US").
     */
    public Locale getLocale() {
        // only the first Accept-Language entry is considered
        String header = getHeader("Accept-Language");
        if (header==null)
            return DEFAULT_LOCALE;
        String languages[] = header.split(",");
        // String.split drops trailing empty strings, so a header such as "," yields an empty array
        // and falls back to the default locale.
        if (languages.length<1)
            return DEFAULT_LOCALE;
        // A quality value such as ";q=0.8" and surrounding whitespace are not part of the locale.
        String bits[] = languages[0].split(";", 2)[0].trim().split("-");
        // A first entry of only "-" splits to an empty array and also falls back to the default.
        if (bits.length<1)
            return DEFAULT_LOCALE;

        String language = bits[0].toLowerCase();
        // Only the first two subtags are used, so "zh-Hant-TW" becomes language zh with country
        // HANT.
        if (bits.length>1) {
            String country = bits[1].toUpperCase();
            return new Locale(language, country);
        } else {
            return new Locale(language);
        }        
    }

    /**
     * Always holds exactly one locale, the result of getLocale, so further Accept-Language entries
     * are never listed.
     */
    public Enumeration<Locale> getLocales() {
        List<Locale> list = new ArrayList<Locale>(1);
        list.add(getLocale());
        return Collections.enumeration(list);
    }

    @Override public int getLocalPort() {
        // Error is unchecked and not an Exception, so callers that catch Exception do not
        // intercept it.
        throw new Error("getLocalPort not implemented");
    }

    @Override
    public String getLocalAddr() {
        throw new Error("getLocalAddr not implemented");
    }

    @Override
    public String getLocalName() {
        throw new Error("getLocalName not implemented");
    }

    @Override
    public int getRemotePort() {
        throw new Error("getRemotePort not implemented");
    }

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
        attribs.remove(name);
    }
    public native void setCharacterEncoding(String encoding);
    DWEHttpServletRequest(long cookie) { this.cookie=cookie;}

}
