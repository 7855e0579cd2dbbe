/*
 * Stand-in for the native host's HTTP serving: an embedded servlet 2.5 container (Jetty 7) serving
 * the servlet applications that the configuration declares. Each HTTP entity of the entity store
 * gives one server, listening on its HTTPInterface children (address, port), with one servlet
 * context per ServletApplication child (uriprefix; authenticate: behind the AuthenticationFilter)
 * holding its Servlet children (name, uri, class) and their ServletProperty children (name, value)
 * as init parameters.
 */
package com.fenlefen.host;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.DispatcherType;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class HttpHost {
    private final EntityStore store;
    private final Integer port;
    private final List<Server> servers = new ArrayList<Server>();

    /** @param port the port to serve on instead of the configured ones (0: any free port), or null */
    public HttpHost(EntityStore store, Integer port) {
        this.store = store;
        this.port = port;
    }

    public void start() throws Exception {
        for (Entity http : find(store.getRootPK(), "HTTP", new ArrayList<Entity>())) {
            Server server = new Server();
            ContextHandlerCollection contexts = new ContextHandlerCollection();
            for (Entity child : children(http.getPK())) {
                String type = child.getType().getName();
                if ("HTTPInterface".equals(type)) {
                    SelectChannelConnector connector = new SelectChannelConnector();
                    connector.setHost(child.getStringValue("address"));
                    connector.setPort(port != null ? port : child.getIntegerValue("port"));
                    server.addConnector(connector);
                } else if ("ServletApplication".equals(type)) {
                    contexts.addHandler(context(child));
                }
            }
            server.setHandler(contexts);
            server.start();
            servers.add(server);
        }
    }

    private ServletContextHandler context(Entity app) throws Exception {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath(app.getStringValue("uriprefix"));
        if (app.getBooleanValue("authenticate")) {
            context.addFilter(AuthenticationFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        }
        for (Entity s : children(app.getPK())) {
            if (!"Servlet".equals(s.getType().getName())) continue;
            ServletHolder holder = new ServletHolder(Class.forName(s.getStringValue("class")).asSubclass(Servlet.class));
            holder.setName(s.getStringValue("name"));
            for (Entity p : children(s.getPK())) {
                holder.setInitParameter(p.getStringValue("name"), p.getStringValue("value"));
            }
            context.addServlet(holder, s.getStringValue("uri"));
            Trace.info("serving " + s.getStringValue("class") + " at " + context.getContextPath() + " " + s.getStringValue("uri"));
        }
        return context;
    }

    private List<Entity> children(ESPK pk) throws EntityStoreException {
        List<Entity> list = new ArrayList<Entity>();
        for (ESPK child : store.listChildren(pk, null)) {
            list.add(store.getEntity(child));
        }
        return list;
    }

    private List<Entity> find(ESPK pk, String type, List<Entity> found) throws EntityStoreException {
        for (Entity e : children(pk)) {
            if (type.equals(e.getType().getName())) found.add(e);
            else find(e.getPK(), type, found);
        }
        return found;
    }

    public void join() throws InterruptedException {
        for (Server server : new ArrayList<Server>(servers)) {
            server.join();
        }
    }

    public void stop() throws Exception {
        for (Server server : servers) {
            server.stop();
        }
        servers.clear();
    }

    public List<Integer> getPorts() {
        List<Integer> ports = new ArrayList<Integer>();
        for (Server server : servers) {
            for (Connector c : server.getConnectors()) {
                ports.add(c.getLocalPort());
            }
        }
        return ports;
    }
}
