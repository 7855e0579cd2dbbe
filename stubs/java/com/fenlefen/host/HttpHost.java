/*
 * Stand-in for the native host's HTTP serving: an embedded servlet 2.5 container (Jetty 7) serving
 * the servlet applications that the configuration declares. Each HTTP entity of the entity store
 * gives one server, listening on its HTTPInterface children, of that type or a subtype (address,
 * port; HTTPS with the certificate and key of the certificate store entity that a "certificate"
 * field names, asking for a client certificate issued by its issuer), with one servlet context
 * per ServletApplication child (uriprefix; authenticate: behind the AuthenticationFilter;
 * resourceBase: the folder of its files, relative to VINSTDIR) holding its Servlet children
 * (name, uri, class) and their ServletProperty children (name, value) as init parameters.
 */
package com.fenlefen.host;

import com.fenlefen.common.Config;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.security.cert.PersonalInfo;
import com.fenlefen.store.cert.CertStore;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.servlet.Servlet;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.nio.SslConnection;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.DispatcherType;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class HttpHost {
    private final EntityStore store;
    private final Integer port;
    private Integer firstPort;
    private final List<Server> servers = new ArrayList<Server>();

    /**
     * @param port the port of the first interface instead of the configured ones, the following
     *        interfaces taking port+1, port+2... (0: any free port each), or null
     * @param firstPort the port of the first interface of the first HTTP entity (the management
     *        port of an instance), or null
     */
    public HttpHost(EntityStore store, Integer port, Integer firstPort) {
        this.store = store;
        this.port = port;
        this.firstPort = firstPort;
    }

    public void start() throws Exception {
        int next = 0;
        for (Entity http : find(store.getRootPK(), "HTTP", new ArrayList<Entity>())) {
            Server server = new Server();
            ContextHandlerCollection contexts = new ContextHandlerCollection();
            for (Entity child : children(http.getPK())) {
                String type = child.getType().getName();
                if (child.getType().isA("HTTPInterface")) {
                    ESPK certificate = child.getReferenceValue("certificate");
                    SelectChannelConnector connector = certificate == null || EntityStore.ES_NULL_PK.equals(certificate)
                            ? new SelectChannelConnector() : new SslSelectChannelConnector(ssl(certificate)) {
                        // Jetty 7 reads the client's certificates with a call that Java 15 on no longer answers
                        public void customize(EndPoint endpoint, Request request) throws IOException {
                            super.customize(endpoint, request);
                            try {
                                Certificate[] chain = ((SslConnection.SslEndPoint) endpoint).getSslEngine().getSession().getPeerCertificates();
                                request.setAttribute("javax.servlet.request.X509Certificate", Arrays.copyOf(chain, chain.length, X509Certificate[].class));
                            } catch (SSLPeerUnverifiedException e) {
                                // no client certificate
                            }
                        }
                    };
                    connector.setHost(child.getStringValue("address"));
                    connector.setPort(firstPort != null ? firstPort : port != null ? port + next++ * Integer.signum(port) : child.getIntegerValue("port"));
                    firstPort = null;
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

    /** The certificate and key of the certificate store's entity, for serving HTTPS. */
    private static SslContextFactory ssl(ESPK certificate) throws Exception {
        PersonalInfo info = CertStore.getInstance().getPersonalInfo(certificate);
        if (info == null || info.privateKey == null) throw new IllegalArgumentException("no certificate with a key for " + certificate);
        String password = Long.toHexString(new SecureRandom().nextLong());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("host", info.privateKey, password.toCharArray(),
                info.chain != null && info.chain.length > 0 ? info.chain : new Certificate[] {info.certificate});
        SslContextFactory factory = new SslContextFactory();
        factory.setKeyStore(keys);
        factory.setKeyStorePassword(password);
        factory.setKeyManagerPassword(password);
        // a client may present a certificate of the domain: the issuer of this certificate is trusted
        X509Certificate issuer = info.chain != null && info.chain.length > 1 ? info.chain[1]
                : CertStore.getInstance().getCertificate(info.certificate.getIssuerDN());
        if (issuer != null) {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("issuer", issuer);
            factory.setTrustStore(trust);
            factory.setWantClientAuth(true);
        }
        return factory;
    }

    private ServletContextHandler context(Entity app) throws Exception {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath(app.getStringValue("uriprefix"));
        String resources = app.getStringValue("resourceBase");
        if (resources != null) {
            File base = new File(resources);
            context.setResourceBase((base.isAbsolute() ? base : new File(Config.getVDir("VINSTDIR"), resources)).getPath());
            context.setWelcomeFiles(new String[] {"index.html"});
        }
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
