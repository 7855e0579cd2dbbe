/*
 * Adapts a response held behind the cookie handle to HttpServletResponse. Header, status, buffer
 * and stream operations are native. The Java side formats cookies and date headers into strings
 * before handing them to the native header calls. It also supplies default arguments for sendError
 * and setStatus, and caches one PrintWriter over the native output stream.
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
    long cookie;

    public void addCookie(Cookie cookie) { this.addHeader("Set-Cookie", formatCookie(cookie)); }

    /**
     * Emits name=value, then each attribute only when it is set. For example, name id, value 7,
     * max age 60 and path / give "id=7; Max-Age=60; Expires=<now plus 60 seconds>; Path=/". A null
     * value leaves "id=" with nothing after the equals sign.
     */
    private static String formatCookie(Cookie c) {
        StringBuffer sb = new StringBuffer(c.getName()).append('=');
        if (c.getValue() != null) sb.append(c.getValue());
        if (c.getVersion() > 0) sb.append("; Version=").append(c.getVersion());
        // A negative max age leaves out both Max-Age and Expires. Zero keeps them both, with
        // Expires set to the current time.
        if (c.getMaxAge() >= 0) {
            sb.append("; Max-Age=").append(c.getMaxAge());
            sb.append("; Expires=").append(SimpleDateFormatPool.formatGMT(SimpleDateFormatPool.RFC822_FORMAT,
                    new Date(System.currentTimeMillis() + c.getMaxAge() * 1000L)));
        }
        if (c.getDomain() != null) sb.append("; Domain=").append(c.getDomain());
        if (c.getPath() != null) sb.append("; Path=").append(c.getPath());
        if (c.getSecure()) sb.append("; Secure");
        return sb.toString();
    }
    public void addDateHeader(String name, long date) {
        // Formats with SimpleDateFormatPool.format, while the cookie expiry above uses formatGMT;
        // both use the RFC822 pattern.
        this.addHeader(name, SimpleDateFormatPool.format(SimpleDateFormatPool.RFC822_FORMAT, new Date(date)));
    }
    public native void addHeader(String name, String value);
    public native void addIntHeader(String name, int value);
    public native boolean containsHeader(String name);

    public native String encodeRedirectUrl(String uri);
    public native String encodeRedirectURL(String uri);
    public native String encodeUrl(String uri);
    public native String encodeURL(String uri);

    public native void sendError(int errorCode, String message);
    /**
     * Supplies the fixed message "Unspecified Error" to the two-argument native call.
     */
    public void sendError(int errorCode) { sendError(errorCode, "Unspecified Error"); }
    public native void sendRedirect(String uri);

    public void setDateHeader(String name, long date) {
        setHeader(name, SimpleDateFormatPool.format(SimpleDateFormatPool.RFC822_FORMAT, new Date(date)));
    }

    public native void setHeader(String name, String value);
    public native void setIntHeader(String name, int value);
    public void setStatus(int sc) { setStatus(sc, null); }
    public native void setStatus(int sc, String sm);

    public native void flushBuffer();
    public native int getBufferSize();
    public native String getCharacterEncoding();
    public native String getContentType();
    public native Locale getLocale();
    public native ServletOutputStream getOutputStream();
    public native boolean isCommitted();

    public native void reset();

    public native void resetBuffer();
    public native void setBufferSize(int bufSize);
    public native void setCharacterEncoding(String charset);
    public native void setContentLength(int len);
    public native void setContentType(String type);
    public native void setLocale(Locale loc);

    private PrintWriter w;

    /**
     * The writer is created on first use and reused afterwards, so getOutputStream is asked only
     * once for it. Autoflush is off, so text reaches the stream only on flush or close. Text is
     * encoded in the response's character encoding.
     */
    public PrintWriter getWriter() {
        if (w==null) {
            String enc = this.getCharacterEncoding();
            // Charset.forName throws if the encoding name is illegal or unsupported; a null
            // encoding falls back to the platform default charset.
            w = new PrintWriter(new OutputStreamWriter(this.getOutputStream(),
                    enc == null ? Charset.defaultCharset() : Charset.forName(enc)), false);
        }
        return w;
    }

    DWEHttpServletResponse(long cookie) { this.cookie = cookie; }
}
