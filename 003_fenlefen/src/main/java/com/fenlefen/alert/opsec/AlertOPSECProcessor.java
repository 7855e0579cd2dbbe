/*
 * Blocks a client IP at an OPSEC firewall through the native samblock call. configure must run
 * first: it writes the connection settings to a per-alert .cnf file under the install's conf
 * directory, writes each child upload entity to its own file, and keeps the settings and the file
 * in fields. process then passes the alert's client IP and that file path to samblock and logs the
 * outcome.
 */
package com.fenlefen.alert.opsec;

import com.fenlefen.alert.AlertBaseProcessor;
import com.fenlefen.alert.AlertMessage;
import com.fenlefen.common.Config;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.util.FileUtil;
import com.fenlefen.common.util.StringUtil;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;

public class AlertOPSECProcessor extends AlertBaseProcessor 
{
  private String connectionInfo;
  
  File file = null;
  
  public void configure(EntityStore es, Entity obj, PasswordCipher cipher) throws EntityStoreException 
  {
    nativeLibrary = "Sam";
    Trace.debug("AlertOPSEC.configure: done");
    
    connectionInfo = obj.getStringValue("connectionInfo");
    StringBuffer location = new StringBuffer(Config.getVDirAsString("VINSTDIR"));
    location.append(File.separator).append("conf");
    location.append(File.separator);
    location.append("opsec_");
    String name = obj.getStringValue("name");

    // Spaces become underscores, so the name "Edge FW" gives the path
    // VINSTDIR/conf/opsec_Edge_FW.cnf.
    name = StringUtil.replace(name, " ", "_");
    
    location.append(name);
    location.append(".cnf");
    try
    {
      file = new File(location.toString());

      // With no connectionInfo the File object is still kept, but nothing is written and process
      // will refuse to block.
      if (connectionInfo != null)
      {
        FileUtil.saveFile(file, connectionInfo.getBytes());
      }
      
    }
    catch (IOException exp)
    {
      Trace.error("Problem creating file: " + exp);
      throw new EntityStoreException("Error storing OPSEC file", exp );
    }

    try
    {
      // Each child entity's "contents" bytes are written to a file named by its own "name" value,
      // unchanged.
      for (ESPK pk : es.listChildren(obj.getPK(), null))
      {
        Entity upload = es.getEntity(pk);
        name = upload.getStringValue("name");
        byte[] contents = upload.getBinaryValue("contents");
        FileUtil.saveFile(name, contents);
      }
    }
    catch (IOException exp)
    {
      Trace.error("Problem in creating uploaded files: " + exp);
      throw new EntityStoreException("Error uploading OPSEC files", exp );
    }
  }
  
  public void process(AlertMessage message) 
  {
    loadNativeLibrary();

    String clientIP = message.getClientIP();
    
    // This check also stops process before file is used, so a processor that was never configured
    // returns here.
    if (connectionInfo == null || connectionInfo.equals(""))
    {
      Trace.error("No OPSEC client configuration available. Cannot block client at OPSEC firewall");
      return;
    }

    // A nonzero return from the native call counts as failure, which is only logged, not thrown.
    if (samblock(clientIP, file.toString()) != 0) 
    {
      Trace.error("Failed to block IpAddress " + clientIP + " on firewall. Please check settings.");      
    } 
    else
    {
      Trace.debug("OPSEC Blocked IP " + clientIP);
    }    
  }
  
  public static native int samblock(String clientIP, String fileName);
}
