/*
 * Stand-in for the native host's server transaction of a request that the launcher's HTTP serving
 * (com.fenlefen.host.HttpHost) answers: the cookies are those of the servlet request, and those
 * set while the request is handled.
 */
package com.fenlefen.dwe.http;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class HostServerTransaction extends ServerTransaction {
    private final Map<String, String> cookies = new HashMap<String, String>();

    public HostServerTransaction(HttpServletRequest request) {
        super(0);
        if (request.getCookies() != null) {
            for (Cookie c : request.getCookies()) {
                cookies.put(c.getName(), c.getValue());
            }
        }
    }

    public String getCookie(String name) {
        return cookies.get(name);
    }

    /** A cookie set on the response of this transaction. */
    public void putCookie(String name, String value) {
        cookies.put(name, value);
    }
}
