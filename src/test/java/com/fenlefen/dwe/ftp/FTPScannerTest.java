/*
 * Runs four FTPScanner pollers of one gateway against three kinds of server set up in a single
 * @BeforeAll. The SFTP server gets a freshly generated RSA host key and accepts only the gateway's
 * shipped key pair. The SFTP poller, the FTPS file service with its poller, and a slow
 * multi-session poller are appended to the configuration before the gateway starts. The FTP server
 * starts last, on the port the gateway reports for 2121, with a normal user and a rate-limited
 * user. A creation listener records each run of a poller's message: circuit, result, protocol,
 * source path and body. Each test polls that record and the remote folder.
 */
package com.fenlefen.dwe.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageCreationListener;
import com.fenlefen.circuit.MessageListenerAdapter;
import com.fenlefen.config.Circuit;
import com.fenlefen.jms.TransportsGateway;
import com.fenlefen.mime.Body;
import com.fenlefen.store.keypairs.KeyPairs;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.digest.BuiltinDigests;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The gateway started on its shipped configuration polls the folder /inbox of a remote server,
 * runs its policy on each file and deletes the file afterwards: over FTP (the shipped poller) and
 * over SFTP (a second poller added to the configuration) with the shipped client key pair
 * "gateway-ssh", the server known by its host key fingerprint; and over FTPS (a third poller)
 * from the gateway's own file service serving FTPS with the shipped certificate "Gateway SSL",
 * which the poller trusts as it is in the certificate store. A fourth poller, in multi-session
 * mode, polls more often than one file takes to fetch over a slow link.
 */
public class FTPScannerTest {
    @TempDir
    static Path dir;
    @TempDir
    static Path ftpHome;
    @TempDir
    static Path sftpHome;
    /**
     * The slow user's home is separate, so its large file never mixes with the inbox of the normal
     * FTP user.
     */
    @TempDir
    static Path slowHome;

    /**
     * The pollers' threads add entries while the test threads read, so a concurrent queue is used.
     */
    static final Queue<String> runs = new ConcurrentLinkedQueue<String>();
    /**
     * Only messages created by an FTPScanner get the recorder.
     */
    static final MessageCreationListener listener = new MessageCreationListener() {
        public void messageCreated(Message m, Object source) {
            if (source instanceof FTPScanner) {
                m.addMessageListener(new MessageListenerAdapter() {
                    public void postCircuitInvocation(Circuit c, Message msg, Object context, boolean result) {
                        try {
                            ByteArrayOutputStream body = new ByteArrayOutputStream();
                            ((Body) msg.get("content.body")).write(body, 0);
                            runs.add(c.getName() + " " + result + " " + msg.get("message.protocol.type") + " "
                                + msg.get("file.src.path") + " " + body.toString(StandardCharsets.UTF_8));
                        } catch (Exception e) {
                            // A failure while recording is stored as text, so it appears in the
                            // runs.toString() message of a failing assertion.
                            runs.add(e.toString());
                        }
                    }
                });
            }
        }
    };
    static FtpServer ftp;
    static SshServer sftp;
    static TransportsGateway gateway;

    @BeforeAll
    static void start() throws Exception {
        Message.addCreationListener(listener);
        // The same order.txt goes into both homes, so the remote path is /inbox/order.txt on each
        // server.
        for (Path home : new Path[] { ftpHome, sftpHome })
            Files.writeString(Files.createDirectories(home.resolve("inbox")).resolve("order.txt"), "order 42");

        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        KeyPair hostKey = g.generateKeyPair();
        sftp = SshServer.setUpDefaultServer();
        sftp.setHost("127.0.0.1");
        // The port comes from freePort because the SFTP server is not started by the gateway.
        sftp.setPort(TransportsGateway.freePort());
        sftp.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        // The virtual file system roots each session at sftpHome, so /inbox maps to
        // sftpHome/inbox.
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(sftpHome));
        sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Only the shipped key pair "gateway-ssh" signs in (its modulus is read once the gateway runs).
        final BigInteger[] clientModulus = new BigInteger[1];
        // Checked on every login. Until clientModulus[0] is set, equals(null) is false and all
        // keys are refused.
        sftp.setPublickeyAuthenticator((name, key, session) -> name.equals("gateway")
            && ((RSAPublicKey) key).getModulus().equals(clientModulus[0]));
        sftp.start();

        // Strips the "MD5:" prefix that getFingerPrint adds, leaving only the digest part for
        // hostFingerPrint.
        String fingerPrint = KeyUtils.getFingerPrint(BuiltinDigests.md5, hostKey.getPublic()).substring("MD5:".length());
        // The SFTP poller signs in as "gateway" with the key pair referenced by sftpClientKeyPair,
        // and checks the server against hostFingerPrint.
        String sftpScanner = "<entity type='FTPScanner'><fval name='name' value='SFTP inbox'/>"
            + "<fval name='connectionType' value='SFTP'/><fval name='port' value='" + sftp.getPort() + "'/>"
            + "<fval name='username' value='gateway'/>"
            + "<fval name='password' value='Ad1UVFYJCJ+xbXHvZVaEPJh4FRLfY7rv8dzDR4l8tdHZWcr9+n2QyP8avWhZHqc4xoiSZmE='/>"
            + "<fval name='sftpClientKeyPair' value='/[KeyPairs]name=Key Pairs/[KeyPair]alias=gateway-ssh'/>"
            + "<fval name='hostFingerPrint' value='" + fingerPrint + "'/><fval name='directory' value='/inbox'/>"
            + "<fval name='filterCircuit' value='/[CircuitContainer]name=Policies/[FilterCircuit]name=Stamp reply'/></entity>";
        // The FTPS file service and its poller share this one port, so the poller fetches from the
        // gateway's own service.
        int ftpsPort = TransportsGateway.freePort();
        String ftps = "<entity type='FileTransferService'><fval name='name' value='FTPS file service'/>"
            + "<fval name='serviceType' value='ftps'/><fval name='port' value='" + ftpsPort + "'/>"
            + "<fval name='sslCertificate' value='/[Certificates]name=Certificate Store/[Certificate]dname=Gateway SSL'/>"
            + "<fval name='passwordAuthCircuit' value='/[CircuitContainer]name=Policies/[FilterCircuit]name=Stamp reply'/></entity>"
            + "<entity type='FTPScanner'><fval name='name' value='FTPS inbox'/>"
            + "<fval name='connectionType' value='FTPS'/><fval name='port' value='" + ftpsPort + "'/>"
            + "<fval name='username' value='gateway'/>"
            + "<fval name='password' value='Ad1UVFYJCJ+xbXHvZVaEPJh4FRLfY7rv8dzDR4l8tdHZWcr9+n2QyP8avWhZHqc4xoiSZmE='/>"
            + "<fval name='directory' value='/inbox'/>"
            + "<fval name='filterCircuit' value='/[CircuitContainer]name=Policies/[FilterCircuit]name=Stamp reply'/></entity>";
        // Puts the FTPS file where the file service keeps the files of user gateway, beneath the
        // gateway's folder. The FTPS test checks this same folder.
        Files.writeString(Files.createDirectories(dir.resolve("fileservice/in/persistent/gateway/inbox")).resolve("order.txt"), "order 42");
        // 1400 lines of 9 bytes make 12600 bytes. At the slow user's limit of 4096 bytes per
        // second, that takes about three seconds.
        Files.writeString(Files.createDirectories(slowHome.resolve("slow")).resolve("orders.txt"), "order 42\n".repeat(1400));
        // With multiSession and a 100 ms poll rate, roughly thirty scans happen while the one file
        // is still downloading.
        String slowScanner = "<entity type='FTPScanner'><fval name='name' value='Slow inbox'/>"
            + "<fval name='multiSession' value='1'/><fval name='pollRateMs' value='100'/>"
            + "<fval name='port' value=\"2121\"/><fval name='username' value='slow'/>"
            + "<fval name='password' value='Ad1UVFYJCJ+xbXHvZVaEPJh4FRLfY7rv8dzDR4l8tdHZWcr9+n2QyP8avWhZHqc4xoiSZmE='/>"
            + "<fval name='directory' value='/slow'/>"
            + "<fval name='filterCircuit' value='/[CircuitContainer]name=Policies/[FilterCircuit]name=Stamp reply'/></entity>";
        // The gateway puts the three extra entity groups in front of the closing tag of its
        // configuration before starting.
        gateway = new TransportsGateway(dir, "</entityStoreData>", sftpScanner + ftps + slowScanner + "</entityStoreData>");
        // The client key pair is only readable once the gateway's store is up. Setting the modulus
        // here is what lets the SFTP poller log in.
        clientModulus[0] = ((RSAPublicKey) KeyPairs.getInstance().getKeyPair(gateway.launcher.getService().getStore()
            .decodePK("/[KeyPairs]name=Key Pairs/[KeyPair]alias=gateway-ssh")).getPublicKey()).getModulus();

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory ftpListener = new ListenerFactory();
        ftpListener.setServerAddress("127.0.0.1");
        // The FTP server listens on the port the gateway reports for 2121, which is also the port
        // of the shipped poller and the slow poller.
        ftpListener.setPort(gateway.port(2121));
        factory.addListener("default", ftpListener.createListener());
        BaseUser user = new BaseUser();
        user.setName("gateway");
        user.setPassword("changeme");
        user.setHomeDirectory(ftpHome.toString());
        // Write permission lets the poller delete a file after its run.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        // the file of this user takes about three seconds to fetch
        BaseUser slow = new BaseUser();
        slow.setName("slow");
        slow.setPassword("changeme");
        slow.setHomeDirectory(slowHome.toString());
        // TransferRatePermission limits the slow user's downloads to 4096 bytes per second.
        slow.setAuthorities(Arrays.asList(new WritePermission(), new TransferRatePermission(4096, 0)));
        factory.getUserManager().save(slow);
        ftp = factory.createServer();
        ftp.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // The gateway stops first, so its pollers stop before the servers they poll go away.
        gateway.stop();
        ftp.stop();
        sftp.stop();
        Message.removeCreationListener(listener);
    }

    /** Waits for the policy run on the remote file of the protocol, then for the file to go. */
    private static void assertFileRunAndDeleted(String protocol, Path home) throws Exception {
        // Same format as the recorder: circuit, result, protocol, remote path, body.
        String expected = "Stamp reply true " + protocol + " /inbox/order.txt order 42";
        // Waits up to 400 times 100 ms, about forty seconds, because the SFTP login only succeeds
        // once the modulus is set.
        for (int i = 0; i < 400 && !runs.contains(expected); i++)
            Thread.sleep(100);
        assertTrue(runs.contains(expected), runs.toString());
        Path file = home.resolve("inbox/order.txt");
        // Deletion comes after the run, so the file gets up to five more seconds to disappear.
        for (int i = 0; i < 50 && Files.exists(file); i++)
            Thread.sleep(100);
        assertFalse(Files.exists(file));
    }

    @Test
    public void ftpFileIsRunThroughThePolicyAndDeleted() throws Exception {
        assertFileRunAndDeleted("ftp", ftpHome);
    }

    @Test
    public void ftpsFileIsRunThroughThePolicyAndDeleted() throws Exception {
        // Checks the folder where the FTPS file service holds the files of user gateway.
        assertFileRunAndDeleted("ftps", dir.resolve("fileservice/in/persistent/gateway"));
    }

    @Test
    public void multiSessionFileSlowerThanThePollRateIsRunOnce() throws Exception {
        Path file = slowHome.resolve("slow/orders.txt");
        // Up to forty seconds, well above the roughly three seconds the throttled download takes.
        for (int i = 0; i < 400 && Files.exists(file); i++)
            Thread.sleep(100);
        assertFalse(Files.exists(file));
        // later scans while the file was being fetched must not have queued it again
        Thread.sleep(2000);
        // The file must have run through the policy exactly once, even though many scans
        // overlapped the download.
        assertEquals(1, runs.stream().filter(r -> r.startsWith("Stamp reply true ftp /slow/orders.txt")).count());
    }

    @Test
    public void sftpFileIsRunThroughThePolicyWithTheClientKeyPair() throws Exception {
        // Reaching the policy at all over SFTP shows that both the client key pair and the host
        // fingerprint were accepted.
        assertFileRunAndDeleted("sftp", sftpHome);
    }
}
