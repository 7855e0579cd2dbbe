/*
 * Implements FileService on Apache FtpServer. The constructor registers a CustomFtpLet, a native
 * file system and a command factory wrapper, and the setters then route each option to the
 * listener factory, the DelegatingUserManager or the ftplet. start applies passive data-connection
 * settings from system properties, builds the listener, installs the user manager and starts the
 * server. Listener options therefore have to be set before start, while ftplet and user-manager
 * options live in objects that the running server keeps using.
 */
package com.fenlefen.fileservice.ftp;

import com.fenlefen.fileservice.FileHandlingPolicy;
import com.fenlefen.fileservice.FileService;
import com.fenlefen.fileservice.FileSessionManager;
import com.fenlefen.fileservice.IPAddressPolicy;
import com.fenlefen.fileservice.PasswordAuthenticationPolicy;
import com.fenlefen.fileservice.ftp.ssl.SSLConfig;
import com.fenlefen.fileservice.impl.FileSystem;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.X509KeyManager;

import org.apache.ftpserver.DataConnectionConfiguration;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.CommandFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;

/** 
 * An FTP server.
 */
public class FTPServer implements FileService {

    public FTPServer () {
        customFtpLet = new CustomFtpLet ();

        final Map<String,Ftplet> ftplets = new HashMap<String,Ftplet>();
        // Registered under the name "custom" so that the server runs its lifecycle callbacks.
        ftplets.put ("custom", customFtpLet);
        ftpServerFactory.setFtplets (ftplets);

        delegatingUserManager = new DelegatingUserManager ();

        NativeFileSystemFactory fileSystemFactory = new NativeFileSystemFactory();
        // Path lookups follow FileSystem.isCaseInsensitive(), and setCreateHome makes a missing
        // home directory get created at login.
        fileSystemFactory.setCaseInsensitive(FileSystem.isCaseInsensitive());
        fileSystemFactory.setCreateHome(true);
        ftpServerFactory.setFileSystem(fileSystemFactory);

        CommandFactory commandFactory = ftpServerFactory.getCommandFactory();
        // Wraps the factory's existing command factory, so only STOU changes and every other
        // command keeps its stock handler.
        CustomCommandFactory customCommandFactory = new CustomCommandFactory(commandFactory);
		ftpServerFactory.setCommandFactory(customCommandFactory);
    }

    public void setPort(int uploadedPort) {
        listenerFactory.setPort (uploadedPort);
    }

    public int getPort() {
        return listenerFactory.getPort();
    }


    public void setBindingAddress (String bindingAddress){
    	// Null and "*" both clear the address, which leaves the listener on all interfaces.
    	if( bindingAddress == null || bindingAddress.equals("*") ) {
    		listenerFactory.setServerAddress(null);
    	} else {
    		listenerFactory.setServerAddress(bindingAddress);
    	}
    }

    public void setIdleTimeout(int secs) {
        // Stored on the user manager and applied to the users it builds afterward.
        delegatingUserManager.setIdleTimeout(secs);
    }

    public void setWelcomeMessage(final String message) {
            customFtpLet.setWelcomeMessage(message);
    }

    public void setGoodbyeMessage(final String message) {
            customFtpLet.setGoodbyeMessage(message);
    }

    public void setFileSessionManager(final FileSessionManager sessionFactory) {
        // The same manager supplies home directories at login and is told when each session
        // closes.
        delegatingUserManager.setSessionFactory (sessionFactory);
        customFtpLet.setFileSessionManager (sessionFactory);
    }

    public void setIPAddressPolicy (final IPAddressPolicy ipAddressPolicy) {
        // Each call replaces the listener's filter; a null policy yields a filter that accepts
        // everyone.
        listenerFactory.setSessionFilter (new CustomIpFilter(ipAddressPolicy));
    }

    public void setPasswordAuthenticationPolicy (final PasswordAuthenticationPolicy authenticationPolicy) {
        delegatingUserManager.setAuthenticationPolicy (authenticationPolicy);
    }

    public void setFileHandlingPolicy(final FileHandlingPolicy fileHandlingPolicy) {
        customFtpLet.setFileHandlingPolicy(fileHandlingPolicy);
    }

    public void start() throws FtpException {

        // Must run before createListener, because it replaces the data-connection configuration
        // that the listener is built from.
        doPassiveConfiguration();
        ftpServerFactory.addListener ("default", listenerFactory.createListener ());
        ftpServerFactory.setUserManager (delegatingUserManager);
        ftpServer = ftpServerFactory.createServer();
        ftpServer.start ();

    }

    public void stop() {
        // Does nothing if start never ran.
        if (ftpServer != null ) ftpServer.stop();
    }

    public String toString () {
        // A present SSL configuration means FTPS, for example "ftps on port: 990, implicit ssl:
        // true"; otherwise the text is like "ftp on port: 21".
        boolean ftps = listenerFactory.getSslConfiguration() != null;
        if (ftps) {
            boolean implicitSsl = listenerFactory.isImplicitSsl();
            return "ftps on port: " + listenerFactory.getPort() + ", implicit ssl: " + implicitSsl;
        }
        return "ftp on port: " + listenerFactory.getPort();
    }

    public String getProtocol() {
        if (listenerFactory.getSslConfiguration() != null) return "ftps";
        return "ftp";
    }

    public void setSslConfiguration(String keystore, String password){
        final SslConfigurationFactory sslConfigurationFactory = new SslConfigurationFactory();
        sslConfigurationFactory.setKeystoreFile(new File(keystore));
        sslConfigurationFactory.setKeystorePassword(password);
        // Replaces any SSL configuration on the listener, after which getProtocol and toString
        // report ftps.
        listenerFactory.setSslConfiguration(sslConfigurationFactory.createSslConfiguration());
    }

    public void setSslConfiguration (X509KeyManager keyManager) {
        // Same effect, with the SSL configuration built from the given key manager through
        // SSLConfig.
        listenerFactory.setSslConfiguration(new SSLConfig(keyManager));
    }

    public void setImplicitSsl (boolean implicitSsl) {
        // True means TLS starts at connection time instead of after an explicit request from the
        // client.
        listenerFactory.setImplicitSsl(implicitSsl);
    }

    public void disableCommand (final String name) {
        // Handled by the ftplet, which refuses the command before the server runs it.
        customFtpLet.disableCommand(name);
    }

    public void doPassiveConfiguration()
    {
    	String ftpPorts = System.getProperty("ftpPassivePorts");
    	String ftpAddress = System.getProperty("ftpPassiveAddress");
    	String ftpExternalAddress = System.getProperty("ftpPassiveExternalAddress");
		// The data-connection setup is rebuilt only when at least one property is set; for
		// example, setting only ftpPassivePorts keeps the current passive addresses.
		if( ftpPorts != null || ftpAddress != null || ftpExternalAddress != null )
		{
			setPassiveConfiguration(ftpPorts,ftpAddress,ftpExternalAddress);
		}		
    }
    
    public void setPassiveConfiguration(String ports, String address, String externalAddress)
    {
    	Trace.info("Configuring ftp passive:");
    	Trace.indentEnter();
    	try
    	{
    		// The configuration is rebuilt whole through a factory, so every active, idle and SSL
    		// setting is copied over before the passive values are chosen.
    		DataConnectionConfiguration currentConfig = listenerFactory.getDataConnectionConfiguration();
    		DataConnectionConfigurationFactory factory = new DataConnectionConfigurationFactory();
    		factory.setActiveEnabled(currentConfig.isActiveEnabled());
    		factory.setActiveIpCheck(currentConfig.isActiveIpCheck());
    		factory.setActiveLocalAddress(currentConfig.getActiveLocalAddress());
    		factory.setActiveLocalPort(currentConfig.getActiveLocalPort());
    		factory.setIdleTime(currentConfig.getIdleTime());
    		factory.setImplicitSsl(currentConfig.isImplicitSsl());
    		factory.setSslConfiguration(currentConfig.getSslConfiguration());

    		// Each null argument keeps the current value; for example, ports "2000-2010" with null
    		// addresses changes only the port range.
    		if( ports != null ) factory.setPassivePorts(ports);
    		else factory.setPassivePorts(currentConfig.getPassivePorts());
    		
    		if( address != null ) factory.setPassiveAddress(address);
    		else factory.setPassiveAddress(currentConfig.getPassiveAddress());
    		
    		if( externalAddress != null ) factory.setPassiveExternalAddress(externalAddress);
    		else factory.setPassiveExternalAddress(currentConfig.getPassiveExernalAddress());
    		
    		DataConnectionConfiguration newConfig = factory.createDataConnectionConfiguration();
    		Trace.info("Ports: " + newConfig.getPassivePorts());
    		Trace.info("Address: " + newConfig.getPassiveAddress());
    		Trace.info("External Address: " + newConfig.getPassiveExernalAddress());
    		listenerFactory.setDataConnectionConfiguration(newConfig);
    	}
    	finally
    	{
    		// Restores the trace indentation even if building the configuration throws.
    		Trace.indentLeave();
    	}
    }

    private FtpServerFactory ftpServerFactory = new FtpServerFactory ();    
    /**
     * Collects port, address, SSL, filter and data-connection settings until start creates the
     * listener.
     */
    private ListenerFactory listenerFactory = new ListenerFactory ();
    private CustomFtpLet customFtpLet;

    /**
     * Null until start runs.
     */
    private FtpServer ftpServer;

    private DelegatingUserManager delegatingUserManager;
}
