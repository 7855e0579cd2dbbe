package com.fenlefen.dwe;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.precipitate.SolutionPack;

// an abstract class defining various internal hooks for transport modules.

public abstract class TransportModule implements LoadableModule
{
  /**
   * Stays false, and auditSettings stays null, until configure runs.
   */
  private boolean isMonitoring;
  private AuditSettings auditSettings = null;
  
  public void load(LoadableModule parent, String entityType) 
  {
  }
  
  public void unload() 
  {
  }
  
  /**
   * Reads the monitoring flag and the audit settings from the module's entity.
   */
  public void configure(SolutionPack pack, Entity entity) throws EntityStoreException
  {
    this.isMonitoring = entity.getBooleanValue("isMonitoring");
    auditSettings = new AuditSettings(pack.getStore(), entity);
  }
  
  /*
   * return whether this module is monitoring traffic
   */
  public boolean isMonitoring()
  {
    return isMonitoring;
  }
  
  public AuditSettings getAuditSettings()
  {
    return auditSettings;
  }
}
