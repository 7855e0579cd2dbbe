/*
 * A demonstration servlet. At start-up it prints every init parameter to standard output and keeps
 * the value of MYNAME. A GET answers in plain text: it lists the request header names, then a
 * per-session visit count, then that stored name. A POST reads and discards the request body and
 * writes nothing back. The visit count is kept in the session attribute "visitCount": it is read
 * before any output and advanced only after the flush.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class TestServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private String name;

    public TestServlet() {
        super();
    }

    public void init(ServletConfig config) {
        System.out.println("Servlet initialised");
        Enumeration<String> e = config.getInitParameterNames();
        while (e.hasMoreElements()) {
            String pname = e.nextElement();
            System.out.println("init parameter " + pname + " = " + config.getInitParameter(pname));
        }

        // When MYNAME is not configured, name stays null and doGet prints "null".
        name = config.getInitParameter("MYNAME");
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) {
        try {
            InputStream readme = req.getInputStream();
            // Reads one byte at a time until end of stream (-1) and throws every byte away.
            while (readme.read() != -1) {}
        } catch (IOException io) {
            io.printStackTrace();
        }
    }

    public void doGet(HttpServletRequest req, HttpServletResponse resp) {
        try {
            HttpSession sess = req.getSession();
            Integer iObj = (Integer) sess.getAttribute("visitCount");

            ServletOutputStream os = resp.getOutputStream();

            // A session with no attribute yet counts as visit 1; for example, the second GET in a
            // session prints 2 and stores 3.
            int visits = (iObj == null) ? 1 : iObj.intValue();

            Trace.info("getting header names");
            int i = 0;
            Enumeration<?> headers = req.getHeaderNames();
            while (headers.hasMoreElements()) {
                // Only header names are printed, not their values, numbered from 0 in the order
                // the container enumerates them.
                os.println("header " + i + ": " + ((String) headers.nextElement()));
                i++;
            }
            Trace.info("done");

            resp.setHeader("Content-Type", "text/plain");
            resp.setStatus(javax.ws.rs.core.Response.Status.OK.getStatusCode());
            os.println("This is visit no. " + visits);
            os.println("Servlet name is " + name);
            os.flush();
            // Reached only if all output succeeded; any Throwable before this point is caught
            // below and leaves the stored count unchanged.
            sess.setAttribute("visitCount", new Integer(visits+1));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
