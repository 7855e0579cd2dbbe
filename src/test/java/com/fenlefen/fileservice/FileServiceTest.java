package com.fenlefen.fileservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.jms.TransportsGateway;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The gateway started on its shipped configuration serves files over FTP (the shipped file
 * service) and SFTP (a second service added to the configuration, its host key the shipped key
 * pair "gateway-ssh"): a user signs in through the password policy, and each uploaded file runs
 * the policy of its name pattern, whose result lands in the out folder of that user. A service
 * whose blocked list covers the client's network refuses the connection.
 */
public class FileServiceTest {
    @TempDir
    static Path dir;
    static TransportsGateway gateway;
    static int sftpPort;
    static int blockedPort;

    @BeforeAll
    static void start() throws Exception {
        sftpPort = TransportsGateway.freePort();
        String sftpService = "<entity type='FileTransferService'><fval name='name' value='SFTP file service'/>"
            + "<fval name='serviceType' value='sftp'/><fval name='port' value='" + sftpPort + "'/>"
            + "<fval name='keyPair' value='/[KeyPairs]name=Key Pairs/[KeyPair]alias=gateway-ssh'/>"
            + "<fval name='passwordAuthCircuit' value='/[CircuitContainer]name=Policies/[FilterCircuit]name=Stamp reply'/>"
            + "<entity type='PatternPolicyPair'><fval name='pattern' value='.*'/>"
            + "<fval name='policy' value='/[CircuitContainer]name=Policies/[FilterCircuit]name=Stamp reply'/></entity></entity>";
        blockedPort = TransportsGateway.freePort();
        String blocked = "<entity type='FileTransferService'><fval name='name' value='Blocked'/>"
            + "<fval name='port' value='" + blockedPort + "'/>"
            + "<entity type='AccessControlList2'><fval name='ipAddress' value='127.0.0.0'/><fval name='mask' value='255.0.0.0'/></entity>"
            + "</entity>";
        gateway = new TransportsGateway(dir, "</entityStoreData>", sftpService + blocked + "</entityStoreData>");
    }

    @AfterAll
    static void stop() {
        gateway.stop();
    }

    /** The policy's result for the file of user gateway, once the service wrote it. */
    private static String result(String name) throws Exception {
        Path out = dir.resolve("fileservice/out/persistent/gateway").resolve(name);
        for (int i = 0; i < 100 && !Files.exists(out); i++)
            Thread.sleep(100);
        return Files.readString(out);
    }

    @Test
    public void ftpUploadRunsThePolicyIntoTheOutFolder() throws Exception {
        ftpUpload("order.txt", "order 42");
        assertEquals("order 42", result("order.txt"));
    }

    @Test
    public void ftpUploadOfAnMdnKeepsItsBody() throws Exception {
        // An .mdn file carries its own MIME headers ahead of the body.
        ftpUpload("receipt.mdn", "Content-Type: text/plain\r\n\r\nreceipt 9");
        assertEquals("receipt 9", result("receipt.mdn"));
    }

    private void ftpUpload(String name, String content) throws Exception {
        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1", gateway.port(2021));
        try {
            assertTrue(ftp.login("gateway", "changeme"), ftp.getReplyString());
            ftp.enterLocalPassiveMode();
            assertTrue(ftp.storeFile(name, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))),
                ftp.getReplyString());
            ftp.logout();
        } finally {
            ftp.disconnect();
        }
    }

    @Test
    public void blockedNetworkIsRefused() {
        assertThrows(IOException.class, () -> new FTPClient().connect("127.0.0.1", blockedPort));
    }

    @Test
    public void sftpUploadRunsThePolicyIntoTheOutFolder() throws Exception {
        SshClient client = SshClient.setUpDefaultClient();
        client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
        client.start();
        try (ClientSession session = client.connect("gateway", "127.0.0.1", sftpPort).verify(10000).getSession()) {
            session.addPasswordIdentity("changeme");
            session.auth().verify(10000);
            try (SftpClient sftp = SftpClientFactory.instance().createSftpClient(session);
                 OutputStream out = sftp.write("invoice.txt")) {
                out.write("invoice 7".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            client.stop();
        }
        assertEquals("invoice 7", result("invoice.txt"));
    }
}
