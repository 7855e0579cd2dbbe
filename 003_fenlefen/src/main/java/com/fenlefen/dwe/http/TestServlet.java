/*
 * A small servlet. init prints every init parameter and keeps MYNAME. POST reads the request body
 * to its end and writes nothing back. GET lists the request header names, then reports a
 * per-session visit count and the stored name as plain text.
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
	String name;
	public void init(ServletConfig config) {
		System.out.println("Servlet initialised");
		Enumeration<String> e = config.getInitParameterNames();
		while (e.hasMoreElements()) {
			String pname = e.nextElement();
			System.out.println("init parameter " + pname + " = " + config.getInitParameter(pname));
		}
		name = config.getInitParameter("MYNAME");
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		try {
			InputStream readme = request.getInputStream();
			// Reads one byte at a time until end of stream; no response body is written.
			while (readme.read() != -1)
				continue;
		} catch (IOException io) {
			io.printStackTrace();
		}
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		 try {
		     HttpSession sess = request.getSession();
		     Integer iObj = (Integer)sess.getAttribute("visitCount");
		     ServletOutputStream os = response.getOutputStream();
		     // The first visit in a session counts as 1, and visits + 1 is stored only after the
		     // output is flushed, so a second GET in that session prints 2.
		     int visits = iObj == null ? 1 : iObj.intValue();
	
		     {
		    	 Trace.info("getting header names");
		    	 int i = 0;
		    	 Enumeration headers = request.getHeaderNames();
		    	 while (headers.hasMoreElements()) {
		    		 os.println("header " + i + ": " + (String)headers.nextElement());
		    		 i++;
		    	 }
		    	 Trace.info("done");
		     }

		     response.setHeader("Content-Type", "text/plain");
		     response.setStatus(200);
		     os.println("This is visit no. " + visits);
		     os.println("Servlet name is " + name);
		     os.flush();
		     sess.setAttribute("visitCount", new Integer(visits + 1));
		 } catch (Throwable e) {
		    // Any Throwable, including a failed session or stream, is printed and swallowed, so
		    // the method never throws.
		    e.printStackTrace();
		 }
	}
}
