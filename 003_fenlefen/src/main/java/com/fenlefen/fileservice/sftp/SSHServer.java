/*
 * Runs an SFTP-only SSH server by wrapping an SSHD server and turning FileService settings into
 * SSHD configuration. The constructor sets defaults and creates the two custom factories. Setters
 * then feed policies and the session manager into those factories or into new authenticators.
 * start installs the SFTP subsystem and the factories before listening. The IP policy is given to
 * an authenticator when that authenticator is created, so setIPAddressPolicy must come before the
 * authentication policy setters.
 */
package com.fenlefen.fileservice.sftp;

import com.fenlefen.dwe.AuditSettings;
import com.fenlefen.fileservice.FileHandlingPolicy;
import com.fenlefen.fileservice.FileService;
import com.fenlefen.fileservice.FileSessionManager;
import com.fenlefen.fileservice.IPAddressPolicy;
import com.fenlefen.fileservice.PasswordAuthenticationPolicy;
import com.fenlefen.fileservice.PublicKeyAuthenticationPolicy;
import com.fenlefen.fileservice.impl.FileSystem;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.util.Collections;

import org.apache.sshd.SshServer;
import org.apache.sshd.common.KeyPairProvider;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.server.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.sftp.SftpSubsystem;

public class SSHServer implements FileService {

	public SSHServer(AuditSettings auditSettings) {
		sshd = SshServer.setUpDefaultServer();

		// Default host key from SimpleGeneratorHostKeyProvider, backed by key.ser;
		// setKeyPairProvider replaces it.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider("key.ser"));

		customFileSystemFactory = new CustomFileSystemFactory(FileSystem.isCaseInsensitive(), auditSettings);
		customSessionFactory = new CustomSessionFactory();
	}

	@Override
	public void start() throws IOException {
		sshd.setSubsystemFactories(Collections.<NamedFactory<Command>>singletonList(new SftpSubsystem.Factory()));
		sshd.setFileSystemFactory(customFileSystemFactory);
		sshd.setSessionFactory(customSessionFactory);
		sshd.start();
	}

	@Override
	public void setPort(int port) {
		sshd.setPort(port);
	}

	@Override
	public int getPort() {
		return sshd.getPort();
	}

	@Override
	public void setBindingAddress(String address) {
		// Both null and * mean no specific address, so no host is passed to SSHD.
		if (address == null || address.equals("*")) {
			sshd.setHost(null);
		} else {
			sshd.setHost(address);
		}
	}

	@Override
	public void setFileHandlingPolicy(FileHandlingPolicy fileHandlingPolicy) {
		customFileSystemFactory.setFileHandlingPolicy(fileHandlingPolicy);
	}

	@Override
	public void setFileSessionManager(FileSessionManager manager) {
		customFileSystemFactory.setFileSessionManager(manager);
		customSessionFactory.setFileSessionManager(manager);
	}

	@Override
	public void setIPAddressPolicy(IPAddressPolicy ipAddressPolicy) {
		// Affects only authenticators created afterwards; authenticators already installed keep
		// the policy they were given.
		this.ipAddressPolicy = ipAddressPolicy;
	}

	@Override
	public void setPasswordAuthenticationPolicy(PasswordAuthenticationPolicy authenticationPolicy) {
		PwdAuth pwdAuth = new PwdAuth(authenticationPolicy);
		pwdAuth.setIPAddressPolicy(ipAddressPolicy);
		sshd.setPasswordAuthenticator(pwdAuth);
	}

	@Override
	public void setWelcomeMessage(String message) {
		// Not implemented
	}

	@Override
	public void setGoodbyeMessage(String message) {
		// Not implemented
	}

	@Override
	public void setIdleTimeout(int secs) {
		if (secs > 0) {
			// SSHD reads the idle-timeout property as milliseconds in a string, e.g. 300 seconds
			// becomes 300000; zero or a negative value keeps SSHD's default.
			sshd.getProperties().put("idle-timeout", Integer.toString(secs * 1000));
		}
	}

	@Override
	public void stop() {
		try {
			// Stops immediately; any failure is logged rather than thrown, so the caller's
			// shutdown continues.
			sshd.stop(true);
		} catch (Throwable t) {
			Trace.error("Problem shutting down sftp server", t);
		}
	}

	@Override
	public void disableCommand(String commandName) {
		// Not implemented
	}

	/**
	 * Reports whether each authenticator is installed, e.g. sftp on port: 22, password
	 * authentication: true, public key authentication: false.
	 */
	public String toString() {
		boolean pwdAuth = sshd.getPasswordAuthenticator() != null;
		boolean pubKeyAuth = sshd.getPublickeyAuthenticator() != null;
		return "sftp on port: " + sshd.getPort() + ", password authentication: " + pwdAuth + ", public key authentication: " + pubKeyAuth;
	}

	@Override
	public String getProtocol() {
		return "sftp";
	}

	public void setKeyPairProvider(KeyPairProvider keyPairProvider) {
		sshd.setKeyPairProvider(keyPairProvider);
	}

	public void setPublicKeyAuthenticationPolicy(PublicKeyAuthenticationPolicy authenticationPolicy) {
		PubKeyAuth pubKeyAuth = new PubKeyAuth(authenticationPolicy);
		pubKeyAuth.setIPAddressPolicy(ipAddressPolicy);
		sshd.setPublickeyAuthenticator(pubKeyAuth);
	}

	// Instance members
	private SshServer sshd;
	private IPAddressPolicy ipAddressPolicy;

	private CustomFileSystemFactory customFileSystemFactory;
	private CustomSessionFactory customSessionFactory;
}
