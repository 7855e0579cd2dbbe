/*
 * User manager for Apache FtpServer that only authenticates users and builds them. Password checks
 * go to a PasswordAuthenticationPolicy, and home directories come from a FileSessionManager.
 * Administrative and lookup calls such as save, delete and doesExist throw FtpException, so users
 * are never stored and each login gets a freshly built user.
 */
package com.fenlefen.fileservice.ftp;

import com.fenlefen.fileservice.FileSessionManager;
import com.fenlefen.fileservice.PasswordAuthenticationPolicy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

class DelegatingUserManager implements UserManager {

	public DelegatingUserManager() {
		
	}

	public  boolean 		isAdmin(String name)
    				throws FtpException {
		throw new FtpException("Unexpected");
	}
	
    public  boolean 		doesExist(String name)
    				throws FtpException {
		throw new FtpException("Unexpected");	
	}
    
    public  String[] 		getAllUserNames()
					throws FtpException {
		throw new FtpException("Unexpected");
	}
    
    public  void 			delete(String name)
		 			throws FtpException {
		throw new FtpException("Unexpected");
	}

    public  void 			save(User user)
		 			throws FtpException {
		throw new FtpException("Unexpected");
	}
	
	public User 			authenticate(Authentication authentication) 
					throws AuthenticationFailedException {
		
		// Only username and password logins are handled; any other Authentication type ends in
		// IllegalArgumentException.
		if (authentication instanceof UsernamePasswordAuthentication) {
			UsernamePasswordAuthentication upauth = (UsernamePasswordAuthentication) authentication;
			String username = upauth.getUsername();
			String password = upauth.getPassword();
			
			if (authenticationPolicy != null) {
				if (!authenticationPolicy.authenticate(username, password)) {
					throw new AuthenticationFailedException("Authentication failed");
				}
				else {					
					return getUserByName(username);
				}
			}
			else {
				// With no policy set, every login is refused.
				throw new AuthenticationFailedException("No authentication policy specified");
			}
		}
		
		throw new IllegalArgumentException("Authentication not supported by this user manager");
	}

	public  String 			getAdminName()
		   			throws FtpException {
		throw new FtpException("Unexpected");
	}

	/**
	 * Builds a new user on each call, with the home directory from the session manager, write
	 * permission and the idle time from setIdleTimeout; sessionManager must be set before this is
	 * called.
	 */
	public User 			getUserByName(String userName) {
		BaseUser user = new BaseUser();
		user.setName(userName);
		
		File f = sessionManager.homedirForUser(userName);
		
		user.setHomeDirectory(f.getAbsolutePath());
		List<Authority> auths = new ArrayList<Authority>();
		auths.add(new WritePermission());
		// Zero for both limits means no cap on concurrent logins, overall or per IP address.
		auths.add(new ConcurrentLoginPermission(0,0));
		user.setAuthorities(auths);
		user.setMaxIdleTime(idleTimeout);
		
		return user;
	}

	/**
	 * Supplies the manager that getUserByName uses to look up home directories.
	 */
	public void setSessionFactory(FileSessionManager sessionFactory) {
		this.sessionManager = sessionFactory;
	}

	public void setAuthenticationPolicy(PasswordAuthenticationPolicy authenticationPolicy) {
		this.authenticationPolicy = authenticationPolicy;
	}

	public void setIdleTimeout(int secs) {
		idleTimeout = secs;
	}

	
	private PasswordAuthenticationPolicy authenticationPolicy;
	private FileSessionManager sessionManager;
	/**
	 * Stays 0 unless setIdleTimeout is called, and is copied into each built user's maximum idle
	 * time.
	 */
	private int idleTimeout = 0;
	
}
