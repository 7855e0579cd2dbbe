/*
 * Starts one gateway in-process from its shipped configuration for the whole class and drives its
 * client registry API over HTTP with java.net.http. Both tests log in as admin, take the session
 * cookie from the login response and send it back as a Cookie header. Each ends with a logout that
 * makes the session unusable. Credentials come either as a Basic Authorization header or as form
 * fields.
 */
package com.fenlefen.common.apiserver.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.common.apiserver.ClientRegistrySettings;
import com.fenlefen.host.Launcher;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client registry of a gateway started on its shipped configuration, at
 * /api/portal/v1.3. A login with an admin user's credentials starts a session whose cookie (named
 * by ClientRegistrySettings) answers the current user; logout ends it.
 */
public class ClientRegistryTest {
    @TempDir
    static File dir;
    static Launcher launcher;
    static final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        // Must be set before the Launcher is created; the tests then read the actual port from
        // getPorts.
        System.setProperty("host.port", "0");
        launcher = new Launcher("gateway", dir);
        launcher.start();
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    static HttpResponse<String> call(String method, String path, String authorization, String cookie) throws Exception {
        // Requests without a form pass an empty one, which only POST uses.
        return call(method, path, authorization, cookie, "");
    }

    static HttpResponse<String> call(String method, String path, String authorization, String cookie, String form) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + launcher.getPorts().get(0) + "/api/portal/v1.3" + path));
        if (authorization != null)
            b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(authorization.getBytes(StandardCharsets.UTF_8)));
        if (cookie != null)
            b.header("Cookie", cookie);
        // Only POST carries a body, sent as a URL-encoded form; other methods send none.
        if ("POST".equals(method))
            b.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        else
            b.method(method, HttpRequest.BodyPublishers.noBody());
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The last Set-Cookie of the name (the earlier ones of a login clear a former session). */
    static String lastSetCookie(HttpResponse<String> r, String name) {
        String found = null;
        // Each match overwrites found, so the last one wins, and null is returned when no header
        // matches.
        for (String c : r.headers().allValues("Set-Cookie")) {
            if (c.startsWith(name + "="))
                found = c;
        }
        return found;
    }

    @Test
    public void loginCurrentUserLogout() throws Exception {
        String name = ClientRegistrySettings.getInstance().getCookieName();

        HttpResponse<String> r = call("GET", "/currentuser", null, null);
        assertEquals(401, r.statusCode());
        assertTrue(r.body().contains("Authorization required"), r.body());
        r = call("POST", "/login", "admin:wrong", null);
        assertEquals(401, r.statusCode());
        assertTrue(r.body().contains("Invalid user or password"), r.body());

        r = call("POST", "/login", "admin:changeme", null);
        assertEquals(204, r.statusCode(), r.body());
        String set = lastSetCookie(r, name);
        // The session cookie is scoped to the API path, lasts 1800 seconds, and is HttpOnly and
        // SameSite=Strict.
        assertTrue(set.contains(";Path=/api/portal/v1.3;Max-Age=1800;HttpOnly;SameSite=Strict"), set);
        assertTrue(lastSetCookie(r, "AXCLIENTAPPREGSTATIC").contains(";Path=/;Max-Age=1800"));
        // Keeps only name=value, the part a client sends back in a Cookie header.
        String session = set.substring(0, set.indexOf(';'));

        r = call("GET", "/currentuser", null, session);
        assertEquals(200, r.statusCode(), r.body());
        assertTrue(r.body().contains("\"id\":\"admin\",\"name\":\"admin\""), r.body());
        assertTrue(r.body().contains("\"email\":\"No Email Address Specified\",\"role\":\"admin\""), r.body());

        r = call("DELETE", "/login", null, session);
        assertEquals(204, r.statusCode(), r.body());
        // Logout overwrites the cookie with the value deleted and Max-Age=0.
        assertTrue(lastSetCookie(r, name).startsWith(name + "=deleted;") && lastSetCookie(r, name).contains(";Max-Age=0"));
        // After logout the same cookie is refused both for the current user and for a second
        // logout.
        assertEquals(401, call("GET", "/currentuser", null, session).statusCode());
        assertEquals(401, call("DELETE", "/login", null, session).statusCode());
    }

    /** A login with the form fields instead of the Authorization header. */
    @Test
    public void formLogin() throws Exception {
        // A wrong password in the form is rejected with 401, just like one in the header.
        assertEquals(401, call("POST", "/login", null, null, "username=admin&password=wrong").statusCode());
        HttpResponse<String> r = call("POST", "/login", null, null, "username=admin&password=changeme");
        assertEquals(204, r.statusCode(), r.body());
        String set = lastSetCookie(r, ClientRegistrySettings.getInstance().getCookieName());
        String session = set.substring(0, set.indexOf(';'));
        assertEquals(200, call("GET", "/currentuser", null, session).statusCode());
        assertEquals(204, call("DELETE", "/login", null, session).statusCode());
    }
}
