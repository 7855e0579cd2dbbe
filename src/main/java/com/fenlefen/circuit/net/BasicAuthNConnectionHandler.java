package com.fenlefen.circuit.net;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * HTTP basic authentication: sends the user name and password on the first request when the
 * profile says so, else only after a 401 challenge.
 */
public class BasicAuthNConnectionHandler implements AuthnConnectionHandler {

    /**
     * A basic authentication profile: its name, user name, password and "1" to send the
     * credentials with the first request.
     */
    public static class HandlerConfig {
        final String name;
        final String username;
        final String password;
        final boolean preemptive;

        public HandlerConfig(String name, String username, String password, String sendOnFirstRequest) {
            this.name = name;
            this.username = username;
            this.password = password;
            this.preemptive = "1".equals(sendOnFirstRequest) || "true".equalsIgnoreCase(sendOnFirstRequest);
        }
    }

    private final HandlerConfig config;

    public BasicAuthNConnectionHandler(HandlerConfig config) {
        this.config = config;
    }

    public boolean authenticate(HttpURLConnection connection, boolean challenged) {
        if (!challenged && !config.preemptive)
            return false;
        String pair = config.username + ":" + (config.password == null ? "" : config.password);
        connection.setRequestProperty("Authorization",
            "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.ISO_8859_1)));
        return true;
    }
}
