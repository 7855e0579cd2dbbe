/*
 * Serves the FTP server's user lookups without any stored user list: passwords are checked by a
 * PasswordAuthenticationPolicy, and each user is built on request with a home directory taken from
 * the FileSessionManager. Both collaborators and the idle timeout are set through setters, and
 * each user-management operation for listing, saving, deleting or admin checks throws
 * FtpException.
 */
package com.fenlefen.fileservice.ftp;

import com.fenlefen.fileservice.FileSessionManager;
import com.fenlefen.fileservice.PasswordAuthenticationPolicy;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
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
    public DelegatingUserManager () {}

    public void setSessionFactory (final FileSessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public void setAuthenticationPolicy (final PasswordAuthenticationPolicy authenticationPolicy) {
        this.authenticationPolicy = authenticationPolicy;

    }

    public User getUserByName (final String username) {
        // A new BaseUser is built on every call; the session manager must already be set, because
        // it supplies the home directory.
        BaseUser user = new BaseUser();
        user.setName(username);
        user.setHomeDirectory (sessionManager.homedirForUser(username).getAbsolutePath());
        final List<Authority> auths = new ArrayList<Authority> ();
        auths.add (new WritePermission());
        // Zero for both the total and the per-IP login limits, which the library treats as no
        // limit.
        auths.add (new ConcurrentLoginPermission(0, 0));
        user.setAuthorities (auths);
        // Idle timeout in seconds as last given to setIdleTimeout; 0 by default.
        user.setMaxIdleTime(this.idleTimeout);
        return user;
    }

    public User authenticate (final Authentication authentication) throws AuthenticationFailedException {
        // Other authentication types, such as anonymous, raise IllegalArgumentException rather
        // than AuthenticationFailedException.
        if (authentication instanceof UsernamePasswordAuthentication) {
            final UsernamePasswordAuthentication upauth = (UsernamePasswordAuthentication) authentication;
            final String username = upauth.getUsername ();
            final String password = upauth.getPassword ();
            // With no policy set, every password login fails.
            if (authenticationPolicy != null) {
                final InetAddress clientIpAddress = upauth.getUserMetadata().getInetAddress();
                // The metadata holds only an IP, so port 0 fills out the socket address handed to
                // the policy.
                final SocketAddress clientSocketAddress = new InetSocketAddress(clientIpAddress, 0);
            	// A false answer rejects the login; true returns a freshly built user.
            	if (! authenticationPolicy.authenticate(clientSocketAddress, username, password)) {
					throw new AuthenticationFailedException("Authentication failed");
            	}
                return getUserByName(username);
            }
            else throw new AuthenticationFailedException("No authentication policy specified");
        }
        else throw new IllegalArgumentException("Authentication not supported by this user manager");
    }

    /**
     * Users exist only as built on demand, so listing is not supported, and the five methods below
     * throw in the same way.
     */
    public String[] getAllUserNames() throws FtpException {
        throw new FtpException("Unexpected");
    }

    public void delete (final String username) throws FtpException {
        throw new FtpException("Unexpected");
    }

    public void save (final User user) throws FtpException {
        throw new FtpException("Unexpected");
    }

    public boolean doesExist (final String username) throws FtpException {
        throw new FtpException("Unexpected");
    }

    public String getAdminName() throws FtpException {
        throw new FtpException("Unexpected");
    }

    public boolean isAdmin(final String username) throws FtpException {
        throw new FtpException("Unexpected");
    }

    public void setIdleTimeout(int secs) {
        // Only users built after this call get the new value, because getUserByName reads it at
        // build time.
        idleTimeout  = secs;;
    }

    private PasswordAuthenticationPolicy authenticationPolicy;
    private FileSessionManager sessionManager;
    private int idleTimeout = 0;
}
