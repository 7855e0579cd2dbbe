/*
 * Hooks into the Apache FtpServer session lifecycle to send custom welcome and goodbye replies, to
 * refuse disabled commands, and to pass files to a FileHandlingPolicy when uploads, appends,
 * renames and unique-name stores end. A FileServiceSession is created lazily for each FTP session
 * and cached as a session attribute, so the upload callbacks and the final closeSession on
 * disconnect all see the same object. The policy, the session manager and the messages are plain
 * fields filled by setters; a null policy turns the hand-off off.
 */
package com.fenlefen.fileservice.ftp;

import com.fenlefen.fileservice.DefaultFileServiceSession;
import com.fenlefen.fileservice.FileHandlingPolicy;
import com.fenlefen.fileservice.FileServiceSession;
import com.fenlefen.fileservice.FileSessionManager;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;

/**
 * Passes uploaded files to the file handling policy and cherry-picks the operations a user can do through FTP
 */
class CustomFtpLet extends DefaultFtplet {

    public CustomFtpLet() {}

    public void setWelcomeMessage (final String message) {
        welcomeMessage = message;
    }
    public void setGoodbyeMessage (final String message) {
        goodbyeMessage = message;
    }

    public void setFileHandlingPolicy (final FileHandlingPolicy fileHandlingPolicy) {
        this.fileHandlingPolicy = fileHandlingPolicy;
    }

    public void setFileSessionManager (final FileSessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public void disableCommand (final String name) {
        // Stored upper-cased so that beforeCommand, which also upper-cases the incoming command,
        // matches names in any case; a null name throws NullPointerException.
        String command = name.toUpperCase();
        disabledCommands.add(command);
    }

    @Override
    public FtpletResult beforeCommand (final FtpSession session, final FtpRequest request) throws FtpException, IOException {
        final String command = request.getCommand().toUpperCase();
        Trace.debug ("Before command: " + command);
        // A disabled command is answered here, and SKIP keeps the server from running it; for
        // example, a disabled PASV gets 425 and a disabled DELE gets 550.
        if (disabledCommands.contains(command)) {
            int replyType = 550;
            if (command.compareTo("PASV") == 0) {
                replyType = 425;
            }
            session.write (new DefaultFtpReply (replyType, "Command is disabled."));
            return FtpletResult.SKIP;
        }
        else if (command.equals("QUIT") && goodbyeMessage != null && goodbyeMessage.length() > 0) {
            // Written before the default QUIT handling runs; a null or empty goodbye message
            // leaves QUIT untouched.
            session.write(new Message(goodbyeMessage, 221));
        }

        return super.beforeCommand(session, request);
    }

	/**
	 * Minimal FtpReply with a fixed code and preformatted text; its sent time is always reported
	 * as 0.
	 */
	static class Message implements FtpReply {
        private String message;
        private int code;

        Message(String reply, int code) {
            // For example, reply "Hello" with code 220 gives the text "220 Hello " with a trailing
            // space.
            message = code + " " + reply + " ";
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public String toString() {
            return message;
        }
        public long getSentTime() {
            return 0;
        }
        public boolean isPositive() {
            // So 220 and 221 count as positive, while 425 and 550 do not.
            return code < 400;
        }
    }
    @Override
    public FtpletResult onConnect (final FtpSession session) throws FtpException, IOException {
        Trace.debug ("onConnect: user " + session.getUser ());
        Trace.debug ("onConnect: id " + session.getSessionId ());

        // With a non-empty welcome message, a 220 reply is written and SKIP is returned instead of
        // delegating to the default ftplet.
        if( welcomeMessage != null && welcomeMessage.length() > 0 ) {
            FtpReply reply = new Message(welcomeMessage, 220);
            session.write(reply);
            return FtpletResult.SKIP;
        }

        return super.onConnect(session);
    }

    @Override
    public FtpletResult onDisconnect (final FtpSession session) throws FtpException, IOException {
        Trace.debug ("onDisconnect: user " + session.getUser ());
        Trace.debug ("onDisconnect: id " + session.getSessionId ());
        // closeSession gets the same session object the upload callbacks used, and it is created
        // here if none exists yet and a user has logged in.
        if (session.getUser() != null || session.getAttribute("fenlefen-session") != null) {
            sessionManager.closeSession(getFileServiceSession(session));
        }
        return super.onDisconnect(session);
    }

    public FtpletResult onUploadEnd (final FtpSession session, final FtpRequest request) throws FtpException, IOException {
        // Without a policy there is nothing to notify.
        if (fileHandlingPolicy == null) return FtpletResult.DEFAULT;
        final String fileNameReceived = request.getArgument();
        // The argument is resolved through the session's FTP file system view and then joined
        // under the cached current directory; that directory starts at the user's home and nothing
        // in this class changes it.
        final String filename = session.getFileSystemView ().getFile(fileNameReceived).getAbsolutePath ();

        try {
            final FileServiceSession fileServiceSession = getFileServiceSession(session);
            fileHandlingPolicy.fileUploaded(fileServiceSession, new File(fileServiceSession.getCurDir(), filename));
        } catch (Exception e) {
            // A failing policy is only traced, so the result returned to the server is still
            // DEFAULT.
            Trace.error(e);
        }
        return FtpletResult.DEFAULT;
    }

    public FtpletResult onUploadStart(final FtpSession session, final FtpRequest request) {
        Trace.debug ("starting upload");
        return null;
    }

    /**
     * Keeps one session object per FTP session, cached under the "fenlefen-session" attribute. A new
     * one starts in the logged-in user's home directory.
     */
    private FileServiceSession getFileServiceSession(final FtpSession session) {
        final Object sessionObj = session.getAttribute("fenlefen-session");
        // The first call for an FTP session needs a logged-in user, since the name and home
        // directory come from session.getUser().
        if (sessionObj == null) {
            final DefaultFileServiceSession fss = new DefaultFileServiceSession(session.getUser().getName(), session.getClientAddress());
            fss.setCurDir(new File (session.getUser().getHomeDirectory()));
            session.setAttribute("fenlefen-session", (Object)fss);
            return fss;
        }
            // Later calls return the cached object, so any current-directory change made through
            // it persists for the session.
            return (FileServiceSession)sessionObj;
    }

    /**
     * Uses the name that STOU stored under "fenlefen-stou-unique-filename"; if that name is absent,
     * nothing is passed on. The name is taken relative to the home directory, not the current
     * directory.
     */
    public FtpletResult onUploadUniqueEnd (final FtpSession session, final FtpRequest request) throws FtpException, IOException {
        if( fileHandlingPolicy != null )
        {
            final String filename = (String)session.getAttribute("fenlefen-stou-unique-filename");
            if( filename != null )
            {
                try {
                    fileHandlingPolicy.fileUploaded(getFileServiceSession(session), new File(session.getUser().getHomeDirectory(), filename));
                } catch( Exception e ) {
                	Trace.error(e);
                }
            }
        }

        return FtpletResult.DEFAULT;
    }

    public FtpletResult onAppendEnd (final FtpSession session, final FtpRequest request) throws FtpException, IOException {
        // Appends reuse the upload hand-off and read the same request argument.
        return onUploadEnd (session, request);
    }
    public FtpletResult onRenameEnd (final FtpSession session, final FtpRequest request) throws FtpException, IOException {
        // For a rename the request is RNTO, so the argument passed on is the new name.
        return onUploadEnd (session, request);
    }

    /**
     * Upper-case command names added by disableCommand.
     */
    private Set<String> disabledCommands = new HashSet<String>();

    /**
     * Null means uploaded files are not passed anywhere.
     */
    private FileHandlingPolicy fileHandlingPolicy = null;
    private FileSessionManager sessionManager;
    /**
     * Null or empty keeps the default connect behavior; the goodbye message follows the same rule
     * for QUIT.
     */
    private String welcomeMessage = null;
    private String goodbyeMessage = null;
}
