/*
 * Starts the transports gateway and a GreenMail POP3 server on the port the gateway reports for
 * 3110, then delivers one text mail to user "gateway". The gateway is expected to poll that
 * mailbox and run its policy on the mail. A creation listener hooks messages created by the
 * PopClient and records the circuit name, its result, the subject and the trimmed body after each
 * circuit. The test waits for that record, then waits for the mailbox to empty, showing the mail
 * was deleted after processing.
 */
package com.fenlefen.dwe.pop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageCreationListener;
import com.fenlefen.circuit.MessageListenerAdapter;
import com.fenlefen.config.Circuit;
import com.fenlefen.jms.TransportsGateway;
import com.fenlefen.mime.Body;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The gateway started on its shipped configuration polls the POP3 mailbox of user "gateway",
 * runs its policy on each new mail and deletes the mail afterwards.
 */
public class PopClientTest {
    @TempDir
    Path dir;

    @Test
    public void mailIsRunThroughThePolicyAndDeleted() throws Exception {
        final BlockingQueue<String> runs = new LinkedBlockingQueue<String>();
        MessageCreationListener l = new MessageCreationListener() {
            public void messageCreated(Message m, Object source) {
                if (source instanceof PopClient) {
                    m.addMessageListener(new MessageListenerAdapter() {
                        public void postCircuitInvocation(Circuit c, Message msg, Object context, boolean result) {
                            try {
                                ByteArrayOutputStream body = new ByteArrayOutputStream();
                                ((Body) msg.get("content.body")).write(body, 0);
                                runs.add(c.getName() + " " + result + " " + msg.get("mail.smtp.subject") + " "
                                    + body.toString(StandardCharsets.UTF_8).trim());
                            } catch (Exception e) {
                                // A failure inside the listener is queued as text, so the
                                // assertion shows it instead of it being lost on the polling
                                // thread.
                                runs.add(e.toString());
                            }
                        }
                    });
                }
            }
        };
        Message.addCreationListener(l);
        // Both start as null so the finally block stops only what was actually created.
        TransportsGateway gateway = null;
        GreenMail mail = null;
        try {
            gateway = new TransportsGateway(dir);
            mail = new GreenMail(new ServerSetup(gateway.port(3110), "127.0.0.1", ServerSetup.PROTOCOL_POP3));
            mail.start();
            // Mailbox, login and password the gateway's POP3 configuration is expected to use.
            GreenMailUser user = mail.setUser("gateway@localhost", "gateway", "changeme");
            user.deliver(GreenMailUtil.createTextEmail("gateway@localhost", "shop@localhost", "Order", "order 42",
                mail.getPop3().getServerSetup()));
            // Waits up to 30 seconds, since the gateway reads the mailbox on its own schedule.
            String run = runs.poll(30, TimeUnit.SECONDS);
            assertEquals("Stamp reply true Order order 42", run);
            // Deletion can follow the policy run with some delay, so the mailbox is checked every
            // 100 ms for up to 50 tries, about 5 seconds.
            for (int i = 0; i < 50 && mail.getReceivedMessages().length > 0; i++)
                Thread.sleep(100);
            assertEquals(0, mail.getReceivedMessages().length);
        } finally {
            if (gateway != null)
                gateway.stop();
            if (mail != null)
                mail.stop();
            // The global listener is removed last, after both servers have stopped.
            Message.removeCreationListener(l);
        }
    }
}
