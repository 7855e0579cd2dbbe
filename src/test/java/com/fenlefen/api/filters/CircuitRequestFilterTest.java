/*
 * Runs a `CircuitRequestFilter` around a one-step policy whose step, `Gate`, records what it saw
 * and passes or refuses on a static switch. `run` sets the switch, builds a fake servlet
 * transaction that carries a JSON body, and builds a Jersey request. It then subclasses the filter
 * so that it sees that servlet request and an extra subject id, and filters the request. A passing
 * run returns the request after the filter has handled it. A failing run lets the filter's
 * exception reach the test. The gateway is started once for the class, and the filter runs inside
 * that process.
 */
package com.fenlefen.api.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenlefen.circuit.FilterContainerImpl;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.circuit.SyntheticCircuit;
import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.http.FakeServerTransaction;
import com.fenlefen.host.Launcher;
import com.fenlefen.mime.Body;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;

import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ContainerRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A request filter given a policy runs it on the request: the request goes on when the policy
 * passes, and ends with an error carrying the status the policy set when it fails. The filters run in a
 * gateway process, started here on its shipped configuration.
 */
public class CircuitRequestFilterTest {

    /**
     * Home directory of the gateway, shared by all tests of the class.
     */
    @TempDir
    static Path dir;

    static Launcher gateway;

    @BeforeAll
    static void startGateway() throws Exception {
        System.setProperty("host.port", "0");
        gateway = new Launcher("gateway", dir.toFile());
        gateway.start();
    }

    @AfterAll
    static void stopGateway() {
        gateway.stop();
    }

    /** A policy step that records what it saw and passes or refuses with 403. */
    public static class Gate extends MessageProcessor {
        /**
         * Static, because the container creates the step itself; a test sets `pass` before `run`
         * and reads `seen` after it.
         */
        static boolean pass;
        static String seen;

        public boolean invoke(Circuit c, Message m) {
            // Joins the subject id that the filter put in the message and the type of the body's
            // content type, e.g. "alice application/json".
            seen = m.get("authentication.subject.id") + " " + ((Body) m.get("content.body")).getContentType().getType();
            if (!pass)
                m.put("http.response.status", 403);
            return pass;
        }
    }

    static ContainerRequest run(boolean pass) throws Exception {
        Gate.pass = pass;
        final FakeServerTransaction txn = new FakeServerTransaction("application/json", "{}".getBytes(StandardCharsets.UTF_8));
        // A proxy servlet request that answers only getAttribute("dwe.servlet.transaction"), with
        // the fake transaction; every other call returns null.
        final HttpServletRequest servletRequest = (HttpServletRequest) Proxy.newProxyInstance(
            CircuitRequestFilterTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
            (proxy, method, args) -> method.getName().equals("getAttribute") && "dwe.servlet.transaction".equals(args[0]) ? txn : null);
        // A synthetic circuit named "gate" holding one filter container built from `Gate`.
        Circuit policy = new SyntheticCircuit("gate", new FilterContainerImpl[] {
            FilterContainerImpl.createFilterContainer(Gate.class, null, null) });
        // Overrides the two hooks, so the filter uses the proxy request and adds the subject id
        // without a real servlet container or login.
        CircuitRequestFilter filter = new CircuitRequestFilter(policy) {
            protected HttpServletRequest getHttpRequest() {
                return servletRequest;
            }

            protected Map<String, String> getExtraMessageParams(ContainerRequestContext rq, ContainerResponseContext rs) {
                return Collections.singletonMap("authentication.subject.id", "alice");
            }
        };
        // Base URI, request URI, method POST, no security context, and an empty property map.
        ContainerRequest request = new ContainerRequest(URI.create("http://127.0.0.1/"), URI.create("http://127.0.0.1/greet"),
            "POST", null, new MapPropertiesDelegate());
        // The entity stream supplies the body that the filter reads.
        request.setEntityStream(new ByteArrayInputStream("{}".getBytes(StandardCharsets.UTF_8)));
        // Throws on a failing policy; on a passing one it returns normally and the request stays
        // usable.
        filter.filter(request);
        return request;
    }

    @Test
    public void passingPolicyLetsTheRequestGoOn() throws Exception {
        ContainerRequest request = run(true);
        assertEquals("alice application/json", Gate.seen);
        // The request is rebuilt from the message: its headers now carry the body's content type.
        assertEquals("application/json", request.getHeaderString("Content-Type"));
    }

    @Test
    public void passingPolicyLeavesTheBodyReadable() throws Exception {
        ContainerRequest request = run(true);
        // The body can still be read after the filter has consumed it, and it comes out unchanged.
        assertEquals("{}", new String(request.getEntityStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void failingPolicyEndsTheRequestWithAnError() {
        WebApplicationException e = assertThrows(WebApplicationException.class, () -> run(false));
        // The 403 that `Gate` set reaches the HTTP response of the exception.
        assertEquals(403, e.getResponse().getStatus());
    }
}
