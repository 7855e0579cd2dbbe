/*
 * Contract for a network file service that is configured through setters, then started and
 * stopped, and that reports its protocol name. Pluggable policies supply client address filtering
 * and password checks, a session manager supplies home directories and close notices, and a
 * handling policy receives uploaded files.
 */
package com.fenlefen.fileservice;

public interface FileService {

    public void setPort(int uploadedPort);
    public int getPort();
    public void setBindingAddress (String bindingAddress);
    public void setFileSessionManager(FileSessionManager sessionFactory);
    public void setFileHandlingPolicy(FileHandlingPolicy fileHandlingPolicy);
    
    /**
     *
     * @param ipAddressPolicy the IP address policy of the FTP listener.
     */
    public void setIPAddressPolicy(IPAddressPolicy ipAddressPolicy);
    
    /**
     *
     * @param authenticationPolicy the password authentication policy.
     */
    public void setPasswordAuthenticationPolicy(PasswordAuthenticationPolicy authenticationPolicy);

    void setWelcomeMessage(String message);
    void setGoodbyeMessage(String message);

    void setIdleTimeout(int secs);

    public void start() throws Exception;
    public void stop();
    
    public String getProtocol();
    
    void disableCommand (String name);
}
