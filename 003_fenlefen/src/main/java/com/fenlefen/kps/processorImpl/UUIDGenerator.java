/*
 * Processor that gives each object a fresh random UUID string in a configured key field before it
 * is created. init reads the field name from config and must run before preCreate.
 */
package com.fenlefen.kps.processorImpl;

import com.fenlefen.kps.AbstractProcessor;
import com.fenlefen.kps.Type;
import com.fenlefen.trace.Trace;

import java.util.Map;
import java.util.UUID;

public class UUIDGenerator extends AbstractProcessor {
   
   private String keyField;

   @Override
   public void init(Map<String, Object> config, Map<String, Object> context) {
      this.keyField = (String)config.get("keyField");
      if(Trace.isDebugEnabled()) {
         Trace.debug("Initializing UUID generator with keyField of: " + keyField);
      }
   }

   @Override
   public void preCreate(Type type, Map<String, Object> object) {

      // Any value the caller already put in the key field is overwritten.
      object.put(keyField, UUID.randomUUID().toString());

      if(Trace.isDebugEnabled()) {
         Trace.debug("Insered UUID: keyField is: " + keyField + ", UUID is: " + object.get(keyField));
      }
   }
}
