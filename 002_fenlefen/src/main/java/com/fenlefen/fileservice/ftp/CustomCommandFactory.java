/*
 * Wraps the server's command factory so that STOU, in any letter case, is served by one shared
 * CustomSTOU instance, while every other name goes to the wrapped factory unchanged.
 */
package com.fenlefen.fileservice.ftp;

import org.apache.ftpserver.command.Command;
import org.apache.ftpserver.command.CommandFactory;

public class CustomCommandFactory implements CommandFactory {

  public CustomCommandFactory (final CommandFactory commandFactory) {
    defaultCommandFactory = commandFactory;
  }


  /**
   * @see org.apache.ftpserver.command.CommandFactory#getCommand(java.lang.String)
   */
  public Command getCommand(String commandName) {
    // Null or empty names yield no command.
    if(commandName == null || commandName.equals("")) {
      return null;
    }

    String upperCaseCmdName = commandName.toUpperCase();
    if( upperCaseCmdName.equals("STOU") ) {
        return customSTOU;
    }

    return defaultCommandFactory.getCommand(commandName);
  }
  
  private CustomSTOU customSTOU = new CustomSTOU();
  private CommandFactory defaultCommandFactory;
}
