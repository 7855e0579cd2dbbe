/*
 * Starts a gateway from its shipped configuration once for the whole class, then calls the module
 * loaded for the Greeting entity path directly with a HostRequest. The calls check the status and
 * body the module sends back. A well-formed request is answered 200 with its body echoed. A URI
 * that does not parse is refused with 400. The last test checks that the service has registered a
 * web-service URI taken from its WSDL.
 */
package com.fenlefen.dwe.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.LoadedModules;
import com.fenlefen.dwe.Service;
import com.fenlefen.host.Launcher;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The gateway started on its shipped configuration; the native host hands requests to the
 * path module that the module loader made for "/greet", which runs the path's policy and answers
 * through the transaction. The web-service path registers the paths of its WSDL.
 */
public class HTTPPluginTest {
    /**
     * Entity path of the Greeting module; TrafficMonitorTest reuses it to reach the same module.
     */
    static final String GREET = "/[NetService]name=Service/[HTTP]name=Gateway services/[VirtualHost]name=Default/[HTTPPlugin]name=Greeting";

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

    @Test
    public void pathRunsItsPolicyAndAnswers() throws Exception {
        // The module is looked up by its configured entity path, so it only exists once start has
        // run.
        HTTPPlugin path = LoadedModules.find(HTTPPlugin.class, GREET);
        HostRequest request = new HostRequest("/greet?lang=en", "application/json", "{\"a\":1}");
        path.invoke(new HTTPProtocol(), null, request, new CorrelationID(), null);
        // The policy's answer equals the request body, so the JSON sent in comes back unchanged
        // with 200.
        assertEquals(200, request.status);
        assertEquals("{\"a\":1}", request.responseBody);
    }

    @Test
    public void malformedRequestUriIsRefusedBeforeThePolicy() throws Exception {
        HTTPPlugin path = LoadedModules.find(HTTPPlugin.class, GREET);
        // "|" is not a legal URI character, so HostRequest.getTransactionURI throws
        // URISyntaxException when the module parses it, and the module answers 400 "Invalid URI".
        HostRequest request = new HostRequest("/greet?a=|", "application/json", "{}");
        path.invoke(new HTTPProtocol(), null, request, new CorrelationID(), null);
        assertEquals(400, request.status);
        assertEquals("Invalid URI", request.responseBody);
    }

    @Test
    public void webServicePathsComeFromItsWsdl() {
        // The map of registered URIs is the failure message, so a missing key shows what was
        // registered instead.
        assertTrue(Service.getInstance().getWSURIs().containsKey("/services/greeter"),
                Service.getInstance().getWSURIs().toString());
    }
}
