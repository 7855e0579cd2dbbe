/*
 * An sshd server session that also acts as the program's file service session. It reports the
 * authenticated user and peer address, keeps a per-session current directory, and tells the file
 * session manager when it closes. Debug tracing of exceptions and of closing shares one message
 * built from the session's user, client, timeouts and authentication state.
 */
package com.fenlefen.fileservice.sftp;

import com.fenlefen.fileservice.FileServiceSession;
import com.fenlefen.fileservice.FileSessionManager;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.net.SocketAddress;

import org.apache.sshd.common.io.IoSession;
import org.apache.sshd.server.ServerFactoryManager;
import org.apache.sshd.server.session.ServerSessionImpl;

class CustomServerSession extends ServerSessionImpl implements FileServiceSession
{

  public CustomServerSession(ServerFactoryManager server, IoSession ioSession, FileSessionManager fileSessionManager)
      throws Exception
  {
    super(server, ioSession);
    this.fileSessionManager = fileSessionManager;
  }

  @Override
  protected void signalExceptionCaught(Throwable t)
  {
    if (Trace.isDebugEnabled())
    {
      Trace.debug(getMsg("Exception for session"), t);
    }
    super.signalExceptionCaught(t);
  }

  @Override
  protected void preClose()
  {
    if (Trace.isDebugEnabled())
    {
      Trace.debug(getMsg("Closing session for"));
    }
    // The manager is notified with this same session object before sshd's own pre-close steps run.
    fileSessionManager.closeSession(this);
    super.preClose();
  }

  @Override
  public String getAuthenticatedUser()
  {
    return getUsername();
  }

  @Override
  public SocketAddress getPeerAddress()
  {
    return getRemoteAddress();
  }

  @Override
  public File getCurDir()
  {
    // Resolved lazily. Before authentication the username is null and null is returned; afterwards
    // the home directory is fetched once and cached. Calling setCurDir(null) makes the next call
    // resolve the home directory again.
    if (curDir == null && getUsername() != null)
    {
      curDir = fileSessionManager.homedirForUser(getUsername());
    }

    return curDir;
  }

  @Override
  public void setCurDir(File dir)
  {
    curDir = dir;
  }

  private String getMsg(String reason)
  {
    return new StringBuilder().append(reason).append(": ").append("username: ").append(getUsername())
        .append(", ClientAddress: ").append(getClientAddress()).append(", ClientVersion: ").append(getClientVersion())
        .append(", AuthTimeout: ").append(getAuthTimeout()).append(", IdleTimeout: ").append(getIdleTimeout())
        .append(", isAuthenticated: ").append(isAuthenticated()).append(", TimeoutStatus: ").append(getTimeoutStatus())
        .toString();
  }

  private final FileSessionManager fileSessionManager;
  private File curDir;
}
