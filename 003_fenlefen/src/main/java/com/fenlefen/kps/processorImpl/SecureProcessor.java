/*
 * Processor hook that replaces the configured secure properties of an object with encrypted text
 * before create and update, and with decrypted text after read. Property names come from the
 * secureProperties list in config, and the cipher from the passwordCipher entry in context. Both
 * are kept from init, which must run first. Each named property must hold a String; any other type
 * fails the operation.
 */
package com.fenlefen.kps.processorImpl;

import com.fenlefen.common.base64.Decoder;
import com.fenlefen.common.base64.Encoder;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.kps.AbstractProcessor;
import com.fenlefen.kps.Type;
import com.fenlefen.trace.Trace;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SecureProcessor extends AbstractProcessor {

   private Map<String, Object> config;
   private Map<String, Object> context;

   @Override
   public void init(Map<String, Object> config, Map<String, Object> context) {
      this.config = config;
      this.context = context;
   }
   
   @Override
   public void preCreate(Type type, Map<String, Object> object) {
      process(Action.ENCRYPT, object);
   }
   
   @Override
   public void postRead(Type type, Map<String, Object> object) {
      process(Action.DECRYPT, object);
   }

   @Override
   public void preUpdate(Type type, Map<String, Object> object) {
      process(Action.ENCRYPT, object);
   }

   private static enum Action {
      ENCRYPT, DECRYPT;
   }

   @SuppressWarnings("unchecked")
   private void process(Action action, Map<String, Object> object) {

      // Without a cipher in the context, encryption of configured secureProperties fails the
      // operation; on read only an error is traced.
      PasswordCipher passwordCipher = (PasswordCipher)context.get("passwordCipher");

      if(passwordCipher != null) {

         // An absent secureProperties list leaves the object as it is, as in getSecureProperties.
         List<String> secureProperties = (List<String>)config.get("secureProperties");
         if(secureProperties == null) {
            return;
         }
         for(String property : secureProperties) {

            Object value = object.get(property);
            if(value != null) {
               try {
                  // Encryption turns the string's bytes into cipher bytes, then into text via
                  // Encoder, so the stored value stays a String.
                  String result = null;
                  if(value instanceof String) {
                     String svalue = (String)value;
                     if(action == Action.ENCRYPT) {
                        byte bytes[] = svalue.getBytes();
                        result = Encoder.encode(passwordCipher.encrypt(bytes));
                     } else {
                        // Decryption reverses that: Decoder turns the stored text back into bytes
                        // before the cipher decrypts them.
                        result = new String(passwordCipher.decrypt(Decoder.decode(svalue)));
                     }
                  } else {
                     throw new RuntimeException("Can not secure properties of type: " + value.getClass().getName()
                           + ". Must be of type java.lang.String");
                  }
                  // The processed value replaces the original in the caller's map, so the change
                  // is visible to the rest of the create, read or update.
                  object.put(property, (Object)(new String(result)));
               } catch(Exception e) {
                  // Failures, including the non-String case, are rethrown naming the property,
                  // which fails the whole operation.
                  throw new RuntimeException("Problem securing property: " + property, e);
               }
            } else {
               // A missing or null property is traced and skipped; the remaining properties are
               // still processed.
               Trace.error("Cannot secure data. Specified property is null: " + property);
            }
         }
      } else {
         Trace.error("Password Cipher has not been set. Cannot secure data.");
         if(action == Action.ENCRYPT && !getSecureProperties().isEmpty()) {
            throw new RuntimeException("Password Cipher has not been set. Cannot secure data.");
         }
      }
   }

   @SuppressWarnings("unchecked")
   public Set<String> getSecureProperties() {
      // Returns a fresh set, so changing it does not touch config; duplicate names collapse, and
      // an empty set means none are configured.
      Set<String> result = new HashSet<String>();
      List<String> secureProperties = (List<String>)config.get("secureProperties");
      if(secureProperties != null && secureProperties.size() > 0) {
         result.addAll(secureProperties);
      }
      return result;
   }
}
