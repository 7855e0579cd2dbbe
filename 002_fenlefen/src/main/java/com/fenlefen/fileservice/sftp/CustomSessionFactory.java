/*
 * Creates every sshd server session as a session that carries the file session manager set on this
 * factory.
 */
package com.fenlefen.fileservice.sftp;

import com.fenlefen.fileservice.FileSessionManager;

import org.apache.sshd.common.io.IoSession;
import org.apache.sshd.server.ServerFactoryManager;
import org.apache.sshd.server.session.ServerSessionImpl;
import org.apache.sshd.server.session.SessionFactory;

/**
 * Allows for customization of sshd session. Currently this enables a callback
 * upon a user session closed. See {@link CustomServerSession#preClose()}.
 * 
 */
public class CustomSessionFactory extends SessionFactory
{
  @Override
  protected ServerSessionImpl doCreateSession(IoSession ioSession) throws Exception
  {
    // Each new connection receives the manager held at that moment, so setFileSessionManager must
    // be called before the first connection. A later change reaches only sessions created after
    // it.
    return new CustomServerSession(getServer(), ioSession, fileSessionManager);
  }

  public CustomSessionFactory(ServerFactoryManager server)
  {
    super(server);
  }

  public void setFileSessionManager(FileSessionManager fileSessionManager)
  {
    this.fileSessionManager = fileSessionManager;
  }

  public FileSessionManager getFileSessionManager()
  {
    return fileSessionManager;
  }

  private FileSessionManager fileSessionManager;
}
