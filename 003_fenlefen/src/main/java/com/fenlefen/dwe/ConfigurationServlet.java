/*
 * Initializes the entity-store SOAP provider from the running service's store when the servlet
 * starts, and wraps any failure in a ServletException.
 */
package com.fenlefen.dwe;

import com.fenlefen.es.provider.soap.servlet.ESSOAPServlet;
import com.fenlefen.trace.Trace;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * servlet taking entity store SOAP requests for services implemented by
 * Gateway configuration
 */

public class ConfigurationServlet extends ESSOAPServlet {
    private static final long serialVersionUID = 1L;
    protected void initializeDelegateStore(ServletConfig conf) throws ServletException {
        try {
            Trace.info("Initializing Configuration Servlet");
            Trace.indentEnter();
            // Catching Throwable means errors as well as exceptions reach the servlet container as
            // a ServletException.
            esSOAPProvider.initialise(Service.getInstance().getStore());
        } catch (Throwable t) {
            throw new ServletException("Unexpected error occurred", t);
        } finally {
            // The finally block restores the trace indent, and it logs "initialized" even when
            // initialization threw.
            Trace.indentLeave();
            Trace.info("Configuration Servlet initialized");
        }
    }
}
