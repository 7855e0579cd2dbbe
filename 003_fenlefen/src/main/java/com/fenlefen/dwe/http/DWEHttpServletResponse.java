/*
 * Servlet response adapter whose header, status and stream methods are native. Java builds
 * Set-Cookie values, formats date headers in RFC 822 form through a shared format pool, and caches
 * one PrintWriter over the native output stream.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.common.util.SimpleDateFormatPool;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

class DWEHttpServletResponse implements HttpServletResponse {
    public void addCookie(Cookie cookie) { addHeader("Set-Cookie", formatCookie(cookie)); };

    /**
     * Writes name=value and adds Path, Domain, Max-Age (only when zero or above) and Secure. Name
     * "id", value "7", path "/" and max age 60 give "id=7; Path=/; Max-Age=60". A null value is
     * written as empty, and no other cookie attributes are written.
     */
    private static String formatCookie(Cookie c) {
	StringBuilder sb = new StringBuilder(c.getName()).append('=').append(c.getValue() == null ? "" : c.getValue());
	if (c.getPath() != null) sb.append("; Path=").append(c.getPath());
	if (c.getDomain() != null) sb.append("; Domain=").append(c.getDomain());
	if (c.getMaxAge() >= 0) sb.append("; Max-Age=").append(c.getMaxAge());
	if (c.getSecure()) sb.append("; Secure");
	return sb.toString();
    }

    /**
     * The date is milliseconds since the epoch.
     */
    public void addDateHeader(String name, long date) { 
	addHeader(name, SimpleDateFormatPool.format(SimpleDateFormatPool.RFC822_FORMAT, new Date(date)));
    }

    public native void addHeader(String name, String value);
    public native void addIntHeader(String name, int value);
    public native boolean containsHeader(String name);
    public native String encodeRedirectUrl(String url);
    public native String encodeRedirectURL(String url);
    public native String encodeUrl(String url);
    public native String encodeURL(String url);
    public native void sendError(int statusCode, String message);
    public native void sendRedirect(String location);

    public void setDateHeader(String name, long date) {
	setHeader(name, SimpleDateFormatPool.format(SimpleDateFormatPool.RFC822_FORMAT, new Date(date)));
    }

    public native void setHeader(String name, String value);
    public native void setIntHeader(String name, int value);
    public native void setStatus(int statusCode);
    public native void setStatus(int statusCode, String message);
    public native void flushBuffer();
    public native int getBufferSize();
    public native String getCharacterEncoding(); 
    public native String getContentType();
    public native Locale getLocale();
    public native ServletOutputStream getOutputStream();

    private PrintWriter writer;

    /**
     * Created on first use with the encoding current at that time, so a later setCharacterEncoding
     * does not affect it. Auto-flush is off, so the caller must flush. Charset.forName throws for
     * an unknown encoding name.
     */
    public PrintWriter getWriter() { 
	if (writer == null) {
	    String enc = getCharacterEncoding();
	    writer = new PrintWriter(new OutputStreamWriter(getOutputStream(),
		    enc == null ? Charset.defaultCharset() : Charset.forName(enc)), false);
	}
	return writer;
    }

    public native boolean isCommitted();
    public native void reset();
    public native void resetBuffer();
    public native void setBufferSize(int size);
    public native void setCharacterEncoding(String encoding);
    public native void setContentLength(int length);
    public native void setContentType(String contentType);
    public native void setLocale(Locale loc);

    long cookie;

    DWEHttpServletResponse(long cookie) {
        this.cookie = cookie;
    }

    /**
     * Supplies a fixed message for the one-argument form.
     */
    public void sendError(int sc) {
	sendError(sc, "Unspecified Error");
    }

}
