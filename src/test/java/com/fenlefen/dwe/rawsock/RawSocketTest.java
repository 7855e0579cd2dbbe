/*
 * Starts the gateway launcher once for the whole class in a temporary folder and stops it after
 * all tests. The test looks up the loaded raw socket plugin by its entity path and hands it an
 * in-memory connection whose input is one ASCII line. The plugin's output must equal that input.
 */
package com.fenlefen.dwe.rawsock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenlefen.dwe.LoadedModules;
import com.fenlefen.host.Launcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The raw socket listener of the shipped gateway configuration runs its policy on what a
 * connection sends and writes back what the policy leaves.
 */
public class RawSocketTest {
    @TempDir
    static File dir;
    static Launcher gateway;

    @BeforeAll
    static void start() throws Exception {
        // Set before the launcher is built. A port of 0 takes any free port when bound, so the
        // test needs no fixed one.
        System.setProperty("host.port", "0");
        gateway = new Launcher("gateway", dir);
        gateway.start();
    }

    @AfterAll
    static void stop() {
        gateway.stop();
    }

    @Test
    public void connectionIsAnsweredByItsPolicy() throws Exception {
        RawPlugin echo = LoadedModules.find(RawPlugin.class, "/[NetService]name=Service/[JavaSocket]name=Echo");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output stream holds only what the plugin writes, so the policy must have passed the
        // line through unchanged.
        echo.doCall(new ConnectionDescriptor(new ByteArrayInputStream("ping\n".getBytes(StandardCharsets.US_ASCII)), out));
        assertEquals("ping\n", out.toString("US-ASCII"));
    }
}
