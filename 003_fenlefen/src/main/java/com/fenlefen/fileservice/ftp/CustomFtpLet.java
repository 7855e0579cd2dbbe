/*
 * Hooks into Apache FtpServer command and session events to apply gateway policy. beforeCommand
 * rejects commands disabled through disableCommand and writes a goodbye line on QUIT, and
 * onConnect can send a custom greeting. When an upload, append, unique upload or rename completes,
 * the resulting file goes to a FileHandlingPolicy. This uses a FileServiceSession that is built
 * lazily for each FTP session and kept as a session attribute. On disconnect it is closed through
 * the FileSessionManager.
 */
package com.fenlefen.fileservice.ftp;

import com.fenlefen.dwe.AuditSettings;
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

class CustomFtpLet extends DefaultFtplet {
	
    AuditSettings auditSettings;
	
	public CustomFtpLet(AuditSettings auditSettings) {
        this.auditSettings = auditSettings;
    }

	public void setWelcomeMessage(String welcomeMessage) {
		this.welcomeMessage = welcomeMessage;
	}
	
	public void setGoodbyeMessage(String goodbyeMessage) {
	    this.goodbyeMessage = goodbyeMessage;
	}
	
	public void setFileHandlingPolicy(FileHandlingPolicy fileHandlingPolicy) {
		this.fileHandlingPolicy = fileHandlingPolicy;
	}
	
	public void setFileSessionManager(FileSessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public void disableCommand(String command) {
		// Names are stored upper-cased and beforeCommand upper-cases each incoming command, so
		// disabling "pasv" also blocks "PASV".
		command = command.toUpperCase();
		disabledCommands.add(command);
	}

	@Override
	public FtpletResult beforeCommand(FtpSession session, FtpRequest request)
			throws FtpException, IOException {
		String command = request.getCommand().toUpperCase();
		Trace.debug("Before command: " + command);
		
		// Trap the to-be-disabled commands
		if (disabledCommands.contains(command)) {
			// Disabled commands get reply 550, except PASV, which gets 425; SKIP keeps the server
			// from running the command.
			int replyType = 550;
			if (command.compareTo("PASV")==0) {
				replyType = 425;
			}
	        session.write(new DefaultFtpReply(replyType, "Command is disabled."));
	        return FtpletResult.SKIP;
		}
		
		// Trap the Quit command
        if(command.equals("QUIT")) {
        	// The goodbye line is written before the QUIT request continues to the default
        	// handling; a null or empty message adds nothing.
        	if (goodbyeMessage !=null && goodbyeMessage.length() > 0) {
                Message message = new Message(goodbyeMessage, 221);
                session.write(message);
            }
        }
		
		return super.beforeCommand(session, request);
	}

    static class Message implements FtpReply {

        private String message;
        private int code; 
        
        Message(String message, int code) {
            // For code 220 and "Welcome" the reply text becomes "220 Welcome ", with the code in
            // front and a trailing space.
            this.message = code + " " + message + " ";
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
    }
    
	@Override
	public FtpletResult onConnect(FtpSession session) throws FtpException,
			IOException {
		Trace.debug("onConnect: user "+session.getUser());
		Trace.debug("onConnect: id "+session.getSessionId());
		
		if (welcomeMessage != null && welcomeMessage.length() > 0) {
		    FtpReply reply = new Message(welcomeMessage, 220);
		    session.write(reply);
			// When a welcome message is set, the custom 220 line is written and SKIP is returned
			// instead of the default result.
			return FtpletResult.SKIP;
		}
		
		return super.onConnect(session);
	}

	@Override
	public FtpletResult onDisconnect(FtpSession session) throws FtpException,
			IOException {
		Trace.debug("onDisconnect: user "+session.getUser());
		Trace.debug("onDisconnect: id "+session.getSessionId());
		
		// The file service session is created here if the client never triggered one and a user
		// has logged in, and then closed.
		if (session.getUser() != null || session.getAttribute("fenlefen-session") != null) {
			// setFileSessionManager must have been called before any logged-in session
			// disconnects.
			sessionManager.closeSession(getFileServiceSession(session));
		}
		
		return super.onDisconnect(session);		
	}

	public FtpletResult onUploadEnd(FtpSession session, FtpRequest request)
			   throws FtpException, IOException {
		if (fileHandlingPolicy != null) {
			// The argument is resolved through the FTP file system view, and the resulting path is
			// joined under the session's current directory.
			String filename = session.getFileSystemView().getFile(request.getArgument()).getAbsolutePath();
			try {
				FileServiceSession fss = getFileServiceSession(session);
			    fileHandlingPolicy.fileUploaded(fss, new File(fss.getCurDir(),filename));
			}
			catch (Exception e) {
				// Policy failures are only traced, so the command still ends with DEFAULT.
				Trace.error(e);
			}
		}
		
		return FtpletResult.DEFAULT;
	}
	
	// "STOR"
	public FtpletResult onUploadStart(FtpSession session, FtpRequest request) {
		Trace.debug("starting upload");
		return null;
	}
	
	private FileServiceSession getFileServiceSession(FtpSession session) {
		// One FileServiceSession per FTP session, created lazily under "fenlefen-session", starting
		// in the user's home directory.
		Object sessionObj = session.getAttribute("fenlefen-session");
		if (sessionObj == null) {
			// A logged-in user is needed here, because the user's name and home directory seed the
			// new session.
			FileServiceSession fss = new DefaultFileServiceSession(session.getUser().getName(), session.getClientAddress(), auditSettings);
			fss.setCurDir(new File(session.getUser().getHomeDirectory()));
			sessionObj = fss;
		    session.setAttribute("fenlefen-session", sessionObj);
		}
		
		return (FileServiceSession)sessionObj;
	}

	public FtpletResult onUploadUniqueEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {		
        if (fileHandlingPolicy != null) {
        	// The unique name is read from a session attribute set elsewhere. When the attribute
        	// is absent, no policy call is made. The file is resolved against the user's home
        	// directory, not the current directory.
        	String filename = (String)session.getAttribute("fenlefen-stou-unique-filename");
        	if (filename != null) {
        		try {
        			fileHandlingPolicy.fileUploaded(getFileServiceSession(session), new File(session.getUser().getHomeDirectory(),filename));
        		}
        		catch (Exception e) {
        			Trace.error(e);
        		}
        	}
        }
		return FtpletResult.DEFAULT;
	}
	
	// "APPE"
	public FtpletResult onAppendEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
		// Completing an APPE is treated as an upload of the appended file.
		return onUploadEnd(session,request);
	}
	
	// "RNTO"
	public FtpletResult onRenameEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
		// For RNTO the request argument is the new name, so the policy sees the renamed file as
		// uploaded.
		return onUploadEnd(session,request);	
	}
	
	private Set<String>  disabledCommands = new HashSet<String>();
	
	/**
	 * When null, completions of uploads, appends and renames are ignored.
	 */
	private FileHandlingPolicy  fileHandlingPolicy = null;
	private FileSessionManager sessionManager;
	
	/**
	 * Null or empty means no custom greeting or goodbye line is written.
	 */
	private String welcomeMessage = null;
	private String goodbyeMessage = null;
	
}
