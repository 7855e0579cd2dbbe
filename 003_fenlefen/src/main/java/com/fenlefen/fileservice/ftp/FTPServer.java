/*
 * Runs an Apache FtpServer as a FileService. The constructor wires in CustomFtpLet, a
 * DelegatingUserManager, a native file system that creates missing home directories, and a wrapped
 * command factory. The setters then either adjust the listener factory or forward to the ftplet
 * and the user manager. start builds the listener and the server from the collected settings. So
 * listener settings such as port, address, IP policy and SSL must be set before it, while ftplet
 * and user manager settings act on the same objects the running server uses.
 */
package com.fenlefen.fileservice.ftp;

import com.fenlefen.dwe.AuditSettings;
import com.fenlefen.fileservice.FileHandlingPolicy;
import com.fenlefen.fileservice.FileService;
import com.fenlefen.fileservice.FileSessionManager;
import com.fenlefen.fileservice.IPAddressPolicy;
import com.fenlefen.fileservice.PasswordAuthenticationPolicy;
import com.fenlefen.fileservice.ftp.ssl.SSLConfig;
import com.fenlefen.fileservice.impl.FileSystem;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.X509KeyManager;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.CommandFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;

public class FTPServer implements FileService {

	public FTPServer(AuditSettings auditSettings) {
		customFtpLet = new CustomFtpLet(auditSettings);
		Map<String,Ftplet> ftplets = new HashMap<String,Ftplet>();
		ftplets.put("custom", customFtpLet);
		ftpServerFactory.setFtplets(ftplets);
		
		delegatingUserManager = new DelegatingUserManager();
		
		NativeFileSystemFactory fileSystemFactory = new NativeFileSystemFactory();
		// File names match case-insensitively when the platform's file system does.
		fileSystemFactory.setCaseInsensitive(FileSystem.isCaseInsensitive());
		fileSystemFactory.setCreateHome(true);
		
		ftpServerFactory.setFileSystem(fileSystemFactory);
		
        CommandFactory commandFactory = ftpServerFactory.getCommandFactory();
        // The server's default command factory is wrapped rather than replaced.
        CustomCommandFactory customCommandFactory = new CustomCommandFactory(commandFactory);
		ftpServerFactory.setCommandFactory(customCommandFactory);
	}
	
	@Override
	public void setPort(int port) {
		listenerFactory.setPort(port);
	}
	
	@Override
	public int getPort() {
		return listenerFactory.getPort();
	}

	@Override
	public void setBindingAddress(String address) {
		// Null or "*" clears the address so that the listener binds to every interface.
		if (address == null || address.equals("*")) {
			listenerFactory.setServerAddress(null);
		}
		else {
			listenerFactory.setServerAddress(address);
		}
	}

	@Override
	public void setIdleTimeout(int secs) {
		delegatingUserManager.setIdleTimeout(secs);
	}

	@Override
	public void setWelcomeMessage(String welcomeMessage) {
		customFtpLet.setWelcomeMessage(welcomeMessage);
	}

	@Override
    public void setGoodbyeMessage(String goodbyeMessage) {
	    customFtpLet.setGoodbyeMessage(goodbyeMessage);	    
	}
	
	@Override
	public void setFileSessionManager(FileSessionManager sessionFactory) {
		// One manager serves both the home directory lookup at login and the closing of file
		// sessions on disconnect.
		delegatingUserManager.setSessionFactory(sessionFactory);
		customFtpLet.setFileSessionManager(sessionFactory);
	}

	@Override
	public void setIPAddressPolicy(IPAddressPolicy ipAddressPolicy) {
		// A null policy still installs a filter, and that filter then accepts every address.
		listenerFactory.setIpFilter(new CustomIpFilter(ipAddressPolicy));
	}

	@Override
	public void setPasswordAuthenticationPolicy(PasswordAuthenticationPolicy authenticationPolicy) {
		delegatingUserManager.setAuthenticationPolicy(authenticationPolicy);
	}

	@Override
	public void setFileHandlingPolicy(FileHandlingPolicy fileHandlingPolicy) {
		customFtpLet.setFileHandlingPolicy(fileHandlingPolicy);
	}

	@Override
	public void start() throws FtpException {
		// The listener is created from the listener factory's settings at this point.
		ftpServerFactory.addListener("default", listenerFactory.createListener());
		ftpServerFactory.setUserManager(delegatingUserManager);
		ftpServer = ftpServerFactory.createServer();
		ftpServer.start();
	}

	@Override
	public void stop() {
		// Null until start has run, so calling stop before start does nothing.
		if (ftpServer != null) {
			ftpServer.stop();
		}
	}
	
	@Override
	public String toString() {
		boolean ftps = listenerFactory.getSslConfiguration() != null;
		
		if (ftps) {
			boolean implicitSsl = listenerFactory.isImplicitSsl();
			// For example, an SSL listener on port 990 with implicit SSL gives "ftps on port: 990,
			// implicit ssl: true".
			return "ftps on port: "+listenerFactory.getPort()+", implicit ssl: "+implicitSsl;
		} 
		else {
			return "ftp on port: "+listenerFactory.getPort();
		}
	}

	@Override
	public String getProtocol() {
		if (listenerFactory.getSslConfiguration() != null) {
			return "ftps";
		}
		else {
			return "ftp";			
		}
	}

	/**
	 * Builds the SSL setup from a keystore file and password. This form and the key manager form
	 * each replace any earlier SSL configuration, and either one switches getProtocol to ftps.
	 */
	public void setSslConfiguration(String keystore, String password) {
		SslConfigurationFactory sslConfigurationFactory = new SslConfigurationFactory();
		sslConfigurationFactory.setKeystoreFile(new File(keystore));
		sslConfigurationFactory.setKeystorePassword(password);
		listenerFactory.setSslConfiguration(sslConfigurationFactory.createSslConfiguration());
	}

	public void setSslConfiguration(X509KeyManager keyManager) {
		listenerFactory.setSslConfiguration(new SSLConfig(keyManager));
	}

	public void setImplicitSsl(boolean implicitSsl) {
		listenerFactory.setImplicitSsl(implicitSsl);
	}

	@Override
	public void disableCommand(String command) {
		// The ftplet upper-cases the name, so case does not matter.
		customFtpLet.disableCommand(command);		
	}

	private FtpServerFactory ftpServerFactory = new FtpServerFactory();
	private ListenerFactory listenerFactory = new ListenerFactory();
	private CustomFtpLet customFtpLet;
	private FtpServer ftpServer;
	private DelegatingUserManager delegatingUserManager;

}
