/*
 * Starts the peers the alert systems send to (an SMTP server, two syslog sockets, an SNMP listener
 * and local Twitter, SNS and event-sink endpoints), then the gateway, and raises one alert before
 * any test runs. Each test checks what one peer received from that shared alert by reading the
 * first item that peer got, so the second raise in the last test does not change what the others
 * see. That last test stops the Twitter peer, raises again and checks that SNS received nothing
 * more, which shows that a failing sender ends the run.
 */
package com.fenlefen.alert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.alert.standin.EventSinkStandIn;
import com.fenlefen.alert.standin.SnsStandIn;
import com.fenlefen.alert.standin.TwitterStandIn;
import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.faulthandlers.GenericFaultProcessor;
import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.Service;
import com.fenlefen.host.Launcher;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The gateway started on its shipped configuration; its policy "Raise alert" raises one alert
 * that the AlertManager sends to each alert system, each to its peer on 127.0.0.1.
 */
public class AlertManagerTest {

    /**
     * JUnit creates the directory once for the class; it is the gateway's directory, under which
     * the OPSEC test later finds its configuration file.
     */
    @TempDir
    static Path dir;

    static Launcher gateway;
    static GreenMail smtp;
    static DatagramSocket remoteSyslog;
    static DatagramSocket localSyslog;
    static Snmp nms;
    /**
     * Filled by the SNMP listener's thread and read by a test, so both sides lock on the list
     * itself.
     */
    static final List<PDU> traps = new ArrayList<PDU>();
    static TwitterStandIn twitter;
    static SnsStandIn sns;
    static EventSinkStandIn eventSink;
    /**
     * Status of the first raise, checked by the OPSEC test.
     */
    static int result;

    @BeforeAll
    static void raiseOneAlert() throws Exception {
        smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        remoteSyslog = new DatagramSocket(5514, InetAddress.getLoopbackAddress());
        // Port 0 lets the system pick a free port; the chosen port is then published as a system
        // property, before the gateway is created.
        localSyslog = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        System.setProperty("local.syslog.port", String.valueOf(localSyslog.getLocalPort()));
        nms = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/1162")));
        nms.addCommandResponder(new CommandResponder() {
            public <A extends Address> void processPdu(CommandResponderEvent<A> e) {
                synchronized (traps) {
                    traps.add(e.getPDU());
                    traps.notifyAll();
                }
            }
        });
        nms.listen();
        twitter = new TwitterStandIn(0, "gateway-alerts", "changeme", "1-gateway-alerts", "changeme");
        // Points the twitter4j client at the local peer, whose port was chosen at start.
        System.setProperty("twitter4j.restBaseURL", "http://127.0.0.1:" + twitter.getPort() + "/1.1/");
        sns = new SnsStandIn(9911);
        eventSink = new EventSinkStandIn(9913);

        // Port 0 lets the gateway take any free port, so the run does not clash with a port
        // already in use.
        System.setProperty("host.port", "0");
        gateway = new Launcher("gateway", dir.toFile());
        gateway.start();
        result = raise("backend down");
    }

    static int raise(String reason) throws Exception {
        Service s = gateway.getService();
        // The shorthand key names the "Raise alert" circuit inside the "Policies" container.
        Circuit c = s.getLocalPack().getCircuit(s.getStore().decodePK("/[CircuitContainer]name=Policies/[FilterCircuit]name=Raise alert"));
        Message m = new Message(null, AlertManagerTest.class);
        m.put("alert.reason", reason);
        m.put("http.request.clientaddr", new InetSocketAddress("127.0.0.1", 40000));
        // Returns the status of the circuit run; the tests expect 2 when every sender succeeds and
        // 3 when one fails.
        return InvocationEngine.processMessage(new InvocationContext(AlertManagerTest.class, new GenericFaultProcessor(), c), m);
    }

    @AfterAll
    static void stop() throws Exception {
        // The gateway is null when setup failed before it was created.
        if (gateway != null)
            gateway.stop();
        smtp.stop();
        nms.close();
        remoteSyslog.close();
        localSyslog.close();
        twitter.stop();
        sns.stop();
        eventSink.stop();
    }

    static String datagram(DatagramSocket s) throws Exception {
        // A datagram longer than 4096 bytes is cut to the buffer's size.
        byte[] b = new byte[4096];
        DatagramPacket p = new DatagramPacket(b, b.length);
        // After five seconds without a datagram, receive throws and the calling test fails.
        s.setSoTimeout(5000);
        s.receive(p);
        return new String(b, 0, p.getLength(), StandardCharsets.UTF_8);
    }

    @Test
    public void emailGoesToTheSmtpServer() throws Exception {
        assertTrue(smtp.waitForIncomingEmail(5000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("Alert from the gateway", mail.getSubject());
        assertEquals("operators@localhost", mail.getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(mail).contains("Alert from the gateway: backend down"));
    }

    @Test
    public void remoteSyslogGetsTheCustomMessageAtLocal0Error() throws Exception {
        String d = datagram(remoteSyslog);
        // A syslog priority is facility times eight plus severity: local0 (16) × 8 + error (3) =
        // 131.
        assertTrue(d.startsWith("<131>"), d);
        assertTrue(d.endsWith(" gateway: Gateway alert: backend down"), d);
    }

    @Test
    public void localSyslogGetsTheAlertAtUserError() throws Exception {
        String d = datagram(localSyslog);
        // The user facility (1) × 8 + error (3) = 11.
        assertTrue(d.startsWith("<11>"), d);
        assertTrue(d.endsWith(" gateway: Alert from the gateway: backend down"), d);
    }

    @Test
    public void snmpV2NotificationCarriesLevelAndText() throws Exception {
        PDU trap;
        synchronized (traps) {
            // Waits once, for up to five seconds; if the list is still empty, get(0) throws and
            // the test fails.
            if (traps.isEmpty())
                traps.wait(5000);
            trap = traps.get(0);
        }
        assertEquals(PDU.NOTIFICATION, trap.getType());
        assertEquals(new OID(".1.3.6.1.4.1.17998.10.1.1.201"), trap.getVariable(new OID(".1.3.6.1.6.3.1.1.4.1.0")));
        assertEquals(1, trap.getVariable(new OID(".1.3.6.1.4.1.17998.10.1.1.1.1.1")).toInt());
        assertEquals("Alert from the gateway: backend down", trap.getVariable(new OID(".1.3.6.1.4.1.17998.10.1.1.1.1.5")).toString());
    }

    @Test
    public void twitterStatusIsPostedWithSignedCredentials() {
        assertEquals("Gateway alert: backend down", twitter.getStatuses().get(0));
    }

    @Test
    public void snsPublishesToTheTopic() {
        SnsStandIn.Published p = sns.getPublished().get(0);
        assertEquals("arn:aws:sns:us-east-1:000000000000:gateway-alerts", p.topicArn);
        assertEquals("Gateway alert", p.subject);
        assertEquals("Alert from the gateway: backend down", p.message);
        assertEquals("gateway", p.accessKey);
    }

    @Test
    public void eventSinkGetsTheAlertEvent() {
        Map<String, String> event = eventSink.getEvents().get(0);
        assertEquals("Raise alert", event.get("policy"));
        assertEquals("Alert operators", event.get("filter"));
        assertEquals("true", event.get("isAlert"));
    }

    @Test
    public void ntEventLogAndOpsecReachTheHost() throws Exception {
        // Every sender took the alert, the NT event log and OPSEC ones (last) through the host's natives.
        assertEquals(2, result);
        // The file lies under the gateway's directory, so its content reflects the running
        // gateway.
        String cnf = new String(Files.readAllBytes(dir.resolve("conf/opsec_Firewall.cnf")), StandardCharsets.UTF_8);
        assertTrue(cnf.contains("sam_server ip 127.0.0.1"), cnf);
    }

    @Test
    public void aSenderThatFailsStopsTheAlertAndFailsThePolicy() throws Exception {
        // Taken before Twitter is stopped, so an unchanged count afterwards shows that SNS
        // received nothing from the second alert.
        int published = sns.getPublished().size();
        twitter.stop();
        assertEquals(3, raise("twitter down"));
        assertEquals(published, sns.getPublished().size());
    }
}
