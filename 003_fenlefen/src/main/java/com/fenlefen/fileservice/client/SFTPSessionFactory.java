/*
 * Opens SFTP sessions through JSch, using public-key login with a configured client key pair and
 * one pinned server fingerprint. configure reads the host, port, user and decrypted password from
 * a config entity as selector strings, and must run before either connect method, because both use
 * the key pair and fingerprint it stores. connect(Message) resolves the selectors against a
 * message and passes them to the explicit connect. That method checks the host key, logs in, opens
 * an sftp channel and wraps it in an SFTPSession. JSch failures reach the caller as IOExceptions.
 */
package com.fenlefen.fileservice.client;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.UserInfo;
import com.fenlefen.circuit.Message;
import com.fenlefen.common.util.MissingPropertyException;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.el.SelectorString;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.store.keypairs.KeyPair;
import com.fenlefen.store.keypairs.KeyPairs;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Properties;

public class SFTPSessionFactory implements SesssionFactory {
	/**
	 * Host, user and password are held as selector strings so that each connect(Message) can
	 * resolve them for that message.
	 */
	private SelectorString<String> host;
	private int port = 22;
	private SelectorString<String> user;
	private SelectorString<String> pass;

	KeyPair clientKP = null;
	String  hostFingerPrint = null;
	
	@Override
	public void configure (ConfigContext ctx, Entity config) throws EntityStoreException {
		host = new SelectorString<String>(config.getStringValue("host"),String.class);
		if (config.containsKey("port")) {
			port = config.getIntegerValue("port");
		}
		else {
			port = getDefaultPort();
		}
		user = new SelectorString<String>(config.getStringValue("username"),String.class);
		try {
			// The stored password is decrypted with the context cipher, and a decryption failure
			// surfaces as an EntityStoreException, so configuration fails rather than a later
			// connection.
			pass = new SelectorString<String>(new String(ctx.getCipher().decrypt(config.getEncryptedValue("password"))),String.class);
		}
		catch (GeneralSecurityException e) {
			throw new EntityStoreException("cannot decrypt sFTP password",e);
		}
		
		// The client key pair and trusted fingerprint are fixed at configure time and used by each
		// later connection.
		clientKP = KeyPairs.getInstance().getKeyPair(config.getReferenceValue("sftpClientKeyPair"));
		hostFingerPrint = config.getStringValue("hostFingerPrint");
	}
	
	final byte[] emptyPassPhrase = new byte[0];
	
	@Override
	public Session connect(Message m) throws MissingPropertyException, IOException {
		// Substitution errors propagate as MissingPropertyException before any network work
		// starts.
		return connect(host.substitute(m),port,user.substitute(m),pass.substitute(m));
	}

	@Override
	public Session connect(String host, int port, String userName, String password) throws IOException {
		try {
			JSch jsch = new JSch();

			jsch.setHostKeyRepository(new HostKeyRepositoryImpl(hostFingerPrint));
			
			// setLogger is static in JSch, so each call replaces the logger for all JSch use in
			// the process; messages are routed to Trace.
			JSch.setLogger(new com.jcraft.jsch.Logger() {
				@Override
				public boolean isEnabled(int level) {
					// A JSch message is logged when the current trace level is at least its mapped
					// level, so at trace level 2 warnings and errors appear but debug and info,
					// mapped to 5, do not.
					return Trace.getLevel() >= getFenlefenLevel(level);
				}

				@Override
				public void log(int level, String message) {
					Trace.trace(message, getFenlefenLevel(level));
				}

				private int getFenlefenLevel(int jschLevel) {
					switch (jschLevel) {
						case com.jcraft.jsch.Logger.DEBUG:
						case com.jcraft.jsch.Logger.INFO:
							return 5;
						case com.jcraft.jsch.Logger.WARN:
						case com.jcraft.jsch.Logger.ERROR:
							return 2;
						case com.jcraft.jsch.Logger.FATAL:
							return 0;
					}
					return 5;
				}
			});

			com.jcraft.jsch.Session session = jsch.getSession(userName, host, port);
	        
	        Properties config = new Properties();
	        // With strict checking, a NOT_INCLUDED answer from the host key repository makes JSch
	        // refuse the connection instead of asking whether to trust the key.
	        config.put("StrictHostKeyChecking", "yes");
	        session.setConfig(config);
	        
			// This check comes before session.connect, so no connection is attempted when no
			// client key pair is set.
			if (clientKP==null) {
				throw new IOException("Client keypair is null");				
			}

			byte[] privateKey = clientKP.getPrivateKeyEncoded();
			// Copies are handed to JSch so the stored key pair's own arrays are not passed on
			// directly.
			byte[] privateKeyCopy = Arrays.copyOf(privateKey, privateKey.length);

			byte[] publicKey = clientKP.getPublicKeyEncoded();
			byte[] publicKeyCopy = Arrays.copyOf(publicKey, publicKey.length);

			// The password also serves as the passphrase for the private key.
			jsch.addIdentity(userName, privateKeyCopy, publicKeyCopy, password.getBytes());
			
			UserInfo ui = new MyUserInfo(password);
			session.setUserInfo(ui);
			session.connect();
			
			try {
				// If opening the sftp channel fails, the authenticated session is disconnected
				// before the exception is rethrown, so no session is left open; the outer catch
				// then wraps the exception.
				Channel channel = session.openChannel("sftp");
				channel.connect();
				return new SFTPSession((ChannelSftp) channel);
			} catch (JSchException e) {
				session.disconnect();
				throw e;
			}

		} catch (JSchException e) {
			throw new IOException("Failed to connect to sFTP server", e);
		}
	}
		
	@Override
	public String getProtcol() {
		return "sftp";
	}

	@Override
	public int getDefaultPort() {
		return 22;
	}
	

	/**
	 * Host key repository that trusts exactly one fingerprint; its add and remove methods store
	 * nothing, and its lookups report no known keys.
	 */
	class HostKeyRepositoryImpl implements HostKeyRepository {
	
		String trustedServerFingerPrint;

		public HostKeyRepositoryImpl(String trustedServerFingerPrint) {
			this.trustedServerFingerPrint = trustedServerFingerPrint;
		}
		
		@Override
		public int check(String host, byte[] key) {
			// Matching is case-insensitive. A null configured fingerprint never matches, so every
			// host is rejected.
			String fingerPrint = KeyPair.getFingerPrintFromBase64DecodedData(key);
			Trace.debug("Checking the host '" + host + "' with finger print: " + fingerPrint);
			if (fingerPrint.equalsIgnoreCase(trustedServerFingerPrint)) {
				Trace.debug("The finger print for host " + host + " is trusted");
				return HostKeyRepository.OK;				
			}
			else {
				Trace.error("The finger print for host " + host + " is not trusted");
				return HostKeyRepository.NOT_INCLUDED;				
			}
		}
		
		@Override public void add(HostKey hostkey, UserInfo ui) { }
		@Override public void remove(String host, String type) { }
		@Override public void remove(String host, String type, byte[] key) {}
		@Override public String getKnownHostsRepositoryID() {return null;	}
		@Override public HostKey[] getHostKey() {return null; }
		@Override public HostKey[] getHostKey(String host, String type) {return new HostKey[0]; }
		
	}
	
    
    /**
     * Answers every JSch prompt with true and supplies the configured password when JSch asks for
     * one; it returns no passphrase.
     */
    private static class MyUserInfo implements UserInfo {
    	
    	private String pw;
    	
    	public MyUserInfo(String password) {
			pw=password;
		}
    	
        public String getPassphrase() {return null;}
        
        public String getPassword(){ return pw; }
        
        public boolean promptPassphrase(String message) {return true;}
        
        public boolean promptPassword(String message) {return true;}
        
        public boolean promptYesNo(String message) {return true;}
        
        public void showMessage(String message) {}        
    }

}
