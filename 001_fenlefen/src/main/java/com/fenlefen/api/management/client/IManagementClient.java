/*
 * Declares the remote operations a management client offers: starting, stopping and querying a
 * service's status by group and service ID, plus reading and renaming service and group identity
 * fields.
 */
package com.fenlefen.api.management.client;

public interface IManagementClient {

  public int start(String groupID, String serviceID);
  
  public int status(String groupID, String serviceID);
  
  public int stop(String groupID, String serviceID);
  
  public String getServiceName();
  
  public String getGroupName();
  
  public String getServiceType();
  
  public String getServiceVersion();
  
  public String getDomainId();
  
  public boolean setServiceName(String name);
  
  public boolean setGroupName(String name);
}
