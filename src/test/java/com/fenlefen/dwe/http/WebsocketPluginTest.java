/*
 * Starts the gateway from its shipped configuration and drives the Chat websocket module through
 * one connection, the way the native host does. It first sends an upgrade request, then one
 * outgoing text frame, then two closes. The upgrade and the later calls share one correlation id
 * and one context map. payload decodes the frames the module wrote to the client so their text can
 * be compared.
 */
package com.fenlefen.dwe.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.LoadedModules;
import com.fenlefen.host.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The websocket path of the shipped gateway configuration; the native host hands it the
 * upgrade request, then each frame, then the close, as it runs the connection.
 */
public class WebsocketPluginTest {
    static final String CHAT = "/[NetService]name=Service/[HTTP]name=Gateway services/[VirtualHost]name=Default/[WebsocketPlugin]name=Chat";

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

    /** The payload of the short unmasked frames written, and whether the last one ends the message. */
    static String payload(byte[] frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int last = 0;
        for (int i = 0; i < frames.length; i += 2 + (frames[i + 1] & 0x7f)) {
            out.write(frames, i + 2, frames[i + 1] & 0x7f);
            last = frames[i];
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8) + ((last & 0x80) != 0 ? " (end)" : "");
    }

    @Test
    public void connectionRunsItsPoliciesFromUpgradeToClose() throws Exception {
        WebsocketPlugin chat = LoadedModules.find(WebsocketPlugin.class, CHAT);
        CorrelationID id = new CorrelationID();
        Map<String, Object> context = new HashMap<String, Object>();
        // An upgrade carries no content type and an empty body.
        HostRequest upgrade = new HostRequest("/chat", null, "");
        chat.onUpgrade(id, context, upgrade, new HTTPProtocol());
        // 101 is the Switching Protocols answer that accepts the upgrade.
        assertEquals(101, upgrade.status);

        // Opcode 1 marks a text frame; the same correlation id ties the frame to the upgraded
        // connection.
        WebsocketTransaction frame = new WebsocketTransaction(1, id) {
            public int getOpcode() {
                return 1;
            }
        };
        ByteArrayOutputStream toClient = new ByteArrayOutputStream();
        assertEquals(2, chat.onOutgoingFrame(new ByteArrayContentSource("hello".getBytes(StandardCharsets.UTF_8)),
                toClient, false, context, frame));
        assertEquals("hello (end)", payload(toClient.toByteArray()));

        // The same id is closed twice, and the second close is expected to return 1 instead of 2.
        assertEquals(2, chat.onClose(id));
        assertEquals(1, chat.onClose(id));
    }
}
