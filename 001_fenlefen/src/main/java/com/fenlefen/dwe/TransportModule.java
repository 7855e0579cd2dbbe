package com.fenlefen.dwe;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

/**
 * A base class for TransportModules, a TransportModule is a module that can process messages from an external source.
 */
public abstract class TransportModule implements LoadableModule {

   /**
    * Stays null until configure runs.
    */
   private AuditSettings        auditSettings = null;


   public void load(LoadableModule module, String type) {
   }
   
   public void unload() {
   }
   
   /**
    * Subclasses that override configure must call this, or getAuditSettings keeps returning null.
    */
   public void configure(ConfigContext ctx, Entity env) throws EntityStoreException {	   	   	   
	   // Configure the standard audit settings.
	   auditSettings = new AuditSettings(ctx.getStore(), env);
   }
   
   
   
   /**
    * Return any audit settings that may have been configured for this module.
    */
   public AuditSettings getAuditSettings(){
	   // Null before configure.
	   return this.auditSettings;
   }
}
