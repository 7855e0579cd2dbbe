/*
 * Reads host, port, user and encrypted password from the configuration entity. For each message it
 * resolves the selectors and opens a session: connect, check the greeting, log in, run the
 * loggedIn hook, then wrap the client in an FTPSession. Subclasses change only createClient,
 * loggedIn and the protocol name and port; FTPSSessionFactory uses these hooks for TLS.
 */
package com.fenlefen.fileservice.client;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.util.MissingPropertyException;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.el.SelectorString;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Connects to FTP servers with a user name and password. Host, user and password are resolved per
 * message.
 */
public class FTPSessionFactory implements SesssionFactory {
	private SelectorString<String> host;
	private int port;
	private SelectorString<String> user;
	private SelectorString<String> pass;

	@Override
	public void configure(ConfigContext ctx, Entity config) throws EntityStoreException {
		host = new SelectorString<String>(config.getStringValue("host"), String.class);
		// Without a "port" field the protocol's default is used, 21 here.
		port = config.containsKey("port") ? config.getIntegerValue("port") : getDefaultPort();
		user = new SelectorString<String>(config.getStringValue("username"), String.class);
		try {
			// The password is decrypted once, at configure time, with the context's cipher, and is
			// then treated as a selector like the other fields.
			pass = new SelectorString<String>(new String(ctx.getCipher().decrypt(config.getEncryptedValue("password"))), String.class);
		} catch (GeneralSecurityException e) {
			throw new EntityStoreException("cannot decrypt " + getProtcol() + " password", e);
		}
	}

	@Override
	public Session connect(Message m) throws MissingPropertyException, IOException {
		return connect(host.substitute(m), port, user.substitute(m), pass.substitute(m));
	}

	@Override
	public Session connect(String host, int port, String userName, String password) throws IOException {
		FTPClient client = createClient();
		client.connect(host, port);
		try {
			// The server's greeting must be a 2xx reply before login is tried.
			if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
				throw new IOException(getProtcol() + " server " + host + ":" + port + " refused the connection: " + client.getReplyString());
			if (!client.login(userName, password))
				throw new IOException("Failed to log in to " + getProtcol() + " server " + host + ":" + port + " as " + userName);
			loggedIn(client);
			return new FTPSession(client);
		} catch (IOException e) {
			// Any failure after the socket is open closes it before the exception goes on, so a
			// refused login leaves no connection behind.
			client.disconnect();
			throw e;
		}
	}

	/**
	 * The client that connects; FTPS gives a TLS one.
	 */
	FTPClient createClient() {
		return new FTPClient();
	}

	/**
	 * Called once the user is logged in, before the session is handed out.
	 */
	void loggedIn(FTPClient client) throws IOException {
	}

	@Override
	public String getProtcol() {
		return "ftp";
	}

	@Override
	public int getDefaultPort() {
		return 21;
	}
}
