/*
 * Stand-in for the authentication that the native host's management policy does before the
 * servlet applications run: a live session named by the SESSIONID cookie, else HTTP Basic
 * credentials checked against the admin user store (a new session is then started), else a TLS
 * client certificate of this domain (TopologyCertificate.matchingDomain; its subject DN is the
 * user, no session is started). The servlets get the user and roles in the request headers
 * authentication.subject.id and authentication.subject.role, and the message of the request in
 * the request attribute dwe.servlet.loopback.message ("http.client" holds the server transaction).
 */
package com.fenlefen.host;

import com.fenlefen.api.adminusers.model.AdminUserStoreBridge;
import com.fenlefen.api.topology.model.TopologyCertificate;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.authn.FenlefenAuthNException;
import com.fenlefen.circuit.session.Session;
import com.fenlefen.circuit.session.SessionManager;
import com.fenlefen.dwe.http.HostServerTransaction;
import com.fenlefen.security.auth.HttpBasicAuthN;
import com.fenlefen.security.auth.UsernameAuthN;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class AuthenticationFilter implements Filter {
    static final String SUBJECT_ID = "authentication.subject.id";
    static final String SUBJECT_ROLE = "authentication.subject.role";
    private static final long SESSION_TIME = 12 * 60 * 60 * 1000L;
    private static final SecureRandom random = new SecureRandom();

    public void init(FilterConfig config) {
    }

    public void destroy() {
    }

    private static boolean ofDomain(X509Certificate certificate) {
        try {
            return new TopologyCertificate(true).matchingDomain(certificate);
        } catch (Exception e) {
            Trace.debug("no domain certificate: " + e);
            return false;
        }
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        HostServerTransaction txn = new HostServerTransaction(request);
        Message m = new Message(null, this);
        m.put("http.client", txn);
        m.put("http.request.clientaddr", new InetSocketAddress(request.getRemoteAddr(), request.getRemotePort()));

        Session session = SessionManager.getInstance().get(txn.getCookie(SessionManager.userCookieName));
        X509Certificate[] certs = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
        if (session == null && request.getHeader("Authorization") == null && certs != null && certs.length > 0 && ofDomain(certs[0])) {
            session = new Session(0);
            session.putValue(SUBJECT_ID, certs[0].getSubjectX500Principal().getName());
        }
        if (session == null) {
            String authorization = request.getHeader("Authorization");
            try {
                if (authorization == null) throw new FenlefenAuthNException(null, "no credentials");
                UsernameAuthN.UserCredentials creds = HttpBasicAuthN.parse(authorization);
                new AdminUserStoreBridge().getAuthenticationProcessorClass().getDeclaredConstructor().newInstance()
                        .checkCredentials(creds, m, true);
                session = new Session(System.currentTimeMillis() + SESSION_TIME);
                session.putValue(SUBJECT_ID, creds.getUsername());
                session.putValue(SUBJECT_ROLE, m.get(SUBJECT_ROLE));
                byte[] id = new byte[24];
                random.nextBytes(id);
                String sessionId = Base64.getUrlEncoder().withoutPadding().encodeToString(id);
                SessionManager.getInstance().put(sessionId, session);
                txn.putCookie(SessionManager.userCookieName, sessionId);
                response.addHeader("Set-Cookie", SessionManager.userCookieName + "=" + sessionId + "; Path=/; HttpOnly");
            } catch (Exception e) {
                Trace.debug("not authenticated: " + e);
                response.setHeader("WWW-Authenticate", "Basic realm=\"Management\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
        }
        final Map<String, String> subject = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        subject.put(SUBJECT_ID, (String) session.getValue(SUBJECT_ID));
        subject.put(SUBJECT_ROLE, (String) session.getValue(SUBJECT_ROLE));
        m.put(SUBJECT_ID, subject.get(SUBJECT_ID));
        m.put(SUBJECT_ROLE, subject.get(SUBJECT_ROLE));
        request.setAttribute("dwe.servlet.loopback.message", m);
        chain.doFilter(new HttpServletRequestWrapper(request) {
            public String getHeader(String name) {
                return subject.containsKey(name) ? subject.get(name) : super.getHeader(name);
            }

            public Enumeration<?> getHeaders(String name) {
                return subject.containsKey(name) ? Collections.enumeration(Arrays.asList(subject.get(name))) : super.getHeaders(name);
            }

            public Enumeration<?> getHeaderNames() {
                List<Object> names = new ArrayList<Object>(subject.keySet());
                for (Object name : Collections.list(super.getHeaderNames())) {
                    if (!subject.containsKey((String) name)) names.add(name);
                }
                return Collections.enumeration(names);
            }
        }, response);
    }
}
