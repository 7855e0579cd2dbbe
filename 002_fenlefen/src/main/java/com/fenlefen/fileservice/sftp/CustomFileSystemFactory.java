package com.fenlefen.fileservice.sftp;

import com.fenlefen.fileservice.FileSessionManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.sshd.common.file.FileSystemFactory;
import org.apache.sshd.common.file.root.RootedFileSystemProvider;
import org.apache.sshd.common.session.SessionContext;

/**
 * Custom file system factory which roots each user's file system at the home
 * directory given by the file session manager, creating that directory if
 * needed.
 * 
 */
class CustomFileSystemFactory implements FileSystemFactory
{

  public void setFileSessionManager(FileSessionManager sessionManager)
  {
    this.sessionManager = sessionManager;
  }

  public FileSessionManager getFileSessionManager()
  {
    return sessionManager;
  }

  @Override
  public FileSystem createFileSystem(SessionContext session) throws IOException
  {
    // setFileSessionManager must have been called before the first session, otherwise this
    // dereferences null.
    File homeDir = sessionManager.homedirForUser(session.getUsername());
    if (!homeDir.exists())
    {
      // Missing parent directories are created too, so a nested home path works on a user's first
      // login.
      homeDir.mkdirs();
    }

    // A new file system is built for every session, with the user's home directory as its root.
    return new RootedFileSystemProvider().newFileSystem(homeDir.toPath(), Collections.<String, Object> emptyMap());
  }

  @Override
  public Path getUserHomeDir(SessionContext session) throws IOException
  {
    // the file system created per session is already rooted at the user's
    // home directory
    return null;
  }

  private FileSessionManager sessionManager;
}
