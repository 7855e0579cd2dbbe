/*
 * Runs the test servlet through the bridge classes the host's servlet container uses. It builds
 * the servlet's configuration from the ServletProperty children of its entity in the started
 * gateway's store. It then serves two GET requests that share one DWESession and checks the
 * session's visit counter. The other tests check single bridge behaviours: a null attribute
 * removes it, the writer follows the response encoding, a cookie becomes a Set-Cookie header, and
 * an absent int header reads as -1. Each request and response is an anonymous subclass overriding
 * just the methods the scenario needs.
 */
package com.fenlefen.dwe.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.dwe.Service;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.host.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The servlet bridge as the native host's servlet container uses it: the configured test
 * servlet initialised through DWEServletConfig and serving two requests of one DWESession.
 */
public class ServletBridgeTest {
    static final String SERVLET = "/[NetService]name=Service/[HTTP]name=Gateway services/[ServletApplication]name=Test/[Servlet]name=Test servlet";

    @TempDir
    static File dir;
    static Launcher gateway;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("host.port", "0");
        gateway = new Launcher("gateway", dir);
        gateway.start();
    }

    @AfterAll
    static void stop() {
        gateway.stop();
    }

    /** The init parameters the host reads from the servlet's ServletProperty children. */
    static Hashtable<String, String> initParameters() throws Exception {
        // Each ServletProperty child under the servlet entity becomes one name/value pair. A
        // repeated name keeps the later value, and a null name or value would make Hashtable.put
        // throw.
        EntityStore es = Service.getInstance().getStore();
        Hashtable<String, String> t = new Hashtable<String, String>();
        for (ESPK pk : es.listChildren(es.decodePK(SERVLET), es.getTypeForName("ServletProperty"))) {
            Entity p = es.getEntity(pk);
            t.put(p.getStringValue("name"), p.getStringValue("value"));
        }
        return t;
    }

    static String get(TestServlet servlet, final HttpSession session) throws Exception {
        DWEHttpServletRequest req = new DWEHttpServletRequest(1) {
            public String getMethod() {
                return "GET";
            }

            public String getProtocol() {
                return "HTTP/1.1";
            }

            // Returns the shared session whatever create is, so both requests of the test see the
            // same visit counter.
            public HttpSession getSession(boolean create) {
                return session;
            }

            public Enumeration<String> getHeaderNames() {
                // Two header names; Accept sits at index 1, which the servlet's output is checked
                // for as "header 1: Accept".
                return Collections.enumeration(List.of("Host", "Accept"));
            }
        };
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Body bytes are collected in the buffer; status and headers set by the servlet are
        // ignored here.
        DWEHttpServletResponse resp = new DWEHttpServletResponse(2) {
            public ServletOutputStream getOutputStream() {
                return new ServletOutputStream() {
                    public void write(int b) {
                        body.write(b);
                    }
                };
            }

            public void setHeader(String name, String value) {
            }

            public void setStatus(int sc, String sm) {
            }
        };
        servlet.service(req, resp);
        // The servlet's output is decoded as UTF-8 for the text assertions.
        return body.toString("UTF-8");
    }

    @Test
    public void servletKeepsItsSessionThroughTheBridge() throws Exception {
        // Read into a final local so the anonymous config below can return it.
        final Hashtable<String, String> params = initParameters();
        DWEServletConfig config = new DWEServletConfig(3) {
            public Hashtable getInitParameterHashtable() {
                return params;
            }

            public ServletContext getServletContext() {
                return null;
            }

            public String getServletName() {
                return "Test servlet";
            }
        };
        TestServlet servlet = new TestServlet();
        servlet.init(config);
        // Created by the test so it can be handed to both requests and inspected afterwards.
        DWESession session = new DWESession("s1", 4);

        String first = get(servlet, session);
        assertTrue(first.contains("header 1: Accept"), first);
        assertTrue(first.contains("This is visit no. 1"), first);
        assertTrue(first.contains("Servlet name is Test servlet"), first);
        assertTrue(get(servlet, session).contains("This is visit no. 2"));
        // After visits 1 and 2 the stored count is 3, one more than the last visit shown.
        assertEquals(3, session.getAttribute("visitCount"));
    }

    @Test
    public void nullSessionAttributeRemovesIt() {
        DWESession session = new DWESession("s2", 4);
        session.setAttribute("a", "1");
        // Setting null for an existing name removes the attribute, so the lookup below gives null.
        session.setAttribute("a", null);
        assertEquals(null, session.getAttribute("a"));
    }

    @Test
    public void writerUsesTheResponseEncoding() throws Exception {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        DWEHttpServletResponse resp = new DWEHttpServletResponse(2) {
            // With UTF-16BE, é is written as the two bytes 00 E9, so decoding the buffer the same
            // way gives it back.
            public String getCharacterEncoding() {
                return "UTF-16BE";
            }

            public ServletOutputStream getOutputStream() {
                return new ServletOutputStream() {
                    public void write(int b) {
                        body.write(b);
                    }
                };
            }
        };
        resp.getWriter().print("\u00e9");
        // Flushed before the buffer is read so that any buffered character reaches it.
        resp.getWriter().flush();
        assertEquals("\u00e9", body.toString("UTF-16BE"));
    }

    @Test
    public void cookieReachesTheSetCookieHeader() {
        final StringBuilder header = new StringBuilder();
        DWEHttpServletResponse resp = new DWEHttpServletResponse(2) {
            public void addHeader(String name, String value) {
                header.append(name).append(": ").append(value);
            }
        };
        Cookie cookie = new Cookie("visit", "1");
        cookie.setPath("/test");
        resp.addCookie(cookie);
        // setPath adds the "; Path=/test" attribute after the name=value pair.
        assertEquals("Set-Cookie: visit=1; Path=/test", header.toString());
    }

    @Test
    public void absentIntHeaderIsMinusOne() {
        DWEHttpServletRequest req = new DWEHttpServletRequest(1) {
            public String getHeader(String name) {
                return null;
            }
        };
        // The header is absent, so getIntHeader gives -1 and not an exception.
        assertEquals(-1, req.getIntHeader("Max-Forwards"));
    }
}
