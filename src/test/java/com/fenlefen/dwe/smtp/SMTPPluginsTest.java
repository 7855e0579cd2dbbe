/*
 * Starts the gateway once, then drives one SMTP dialogue through the HELO, MAIL, RCPT and DATA
 * plugins, each found by its entity path. Each plugin is invoked with the same protocol object and
 * HostDialog. Before each call the test writes the client's input into the dialogue fields, and
 * afterwards it checks what the policy set back. The steps follow the order a client would send
 * them, because state builds up in the one dialogue.
 */
package com.fenlefen.dwe.smtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.dwe.LoadedModules;
import com.fenlefen.host.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SMTP listener of the shipped gateway configuration; the native listener hands each
 * command of a dialogue to the command plugin the module loader made for it, which runs its
 * policy and sets the outcome back into the dialogue.
 */
public class SMTPPluginsTest {
    /**
     * Entity path prefix of the relay listener; each plugin's own segment is appended to it.
     */
    static final String RELAY = "/[NetService]name=Service/[SMTPInterface]name=Mail relay/";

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
    public void dialogueRunsEachCommandsPolicy() throws Exception {
        SMTPProtocol protocol = new SMTPProtocol();
        HostDialog d = new HostDialog();
        d.domain = "client.example";
        LoadedModules.find(HELOPlugin.class, RELAY + "[HELOPlugin]name=HELO").invoke(protocol, d);
        assertEquals("client.example", d.domain);
        assertEquals("Welcome client.example", d.greeting);

        d.mailFrom = "alice@client.example";
        LoadedModules.find(MAILPlugin.class, RELAY + "[MAILPlugin]name=MAIL").invoke(protocol, d);
        assertEquals("alice@client.example", d.mailFrom);

        RCPTPlugin rcpt = LoadedModules.find(RCPTPlugin.class, RELAY + "[RCPTPlugin]name=RCPT");
        // Each recipient is added to the list before invoke, because setRecipient replaces the
        // last entry. Both recipients must come out unchanged.
        d.recipients.add("bob@example.org");
        rcpt.invoke(protocol, d);
        d.recipients.add("carol@example.org");
        rcpt.invoke(protocol, d);
        assertEquals(Arrays.asList("bob@example.org", "carol@example.org"), d.recipients);

        d.mailData = "Subject: Lunch\r\nContent-Type: text/plain\r\n\r\nAt noon?\r\n";
        ByteArrayOutputStream relayed = new ByteArrayOutputStream();
        LoadedModules.find(DATAPlugin.class, RELAY + "[DATAPlugin]name=DATA").invoke(protocol, d, relayed);
        String mail = relayed.toString(StandardCharsets.ISO_8859_1.name());
        // The relayed mail may gain headers ahead of the subject, so the subject line is accepted
        // either at the start or after a line break. The body must end the output unchanged.
        assertTrue(mail.startsWith("Subject: Lunch\r\n") || mail.contains("\r\nSubject: Lunch\r\n"), mail);
        assertTrue(mail.endsWith("\r\n\r\nAt noon?\r\n"), mail);
    }
}
