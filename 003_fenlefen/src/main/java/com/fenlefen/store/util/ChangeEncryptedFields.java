package com.fenlefen.store.util;

import com.fenlefen.common.base64.Decoder;
import com.fenlefen.common.base64.Encoder;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.Field;
import com.fenlefen.es.Value;
import com.fenlefen.trace.Trace;

import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A utility class for allowing the changing of passwords encrypted in the
 * ES.
 *
 */
public class ChangeEncryptedFields
{
    /**
     * Store that every field update in execute is written back to.
     */
    EntityStore    store;
    
    public ChangeEncryptedFields(EntityStore es) {
        store = es;
    }
    
    /**
     * Update the entity with the field and write it back to the EntityStore.
     * 
     * @param e    The entity to update
     * @param name The name of the field to update
     * @param val  The  value of the field
     * @throws EntityStoreException If anything goes wrong
     */
    private void update (Entity e, String name, String val) throws EntityStoreException {
        Field          f;
        
        // Each call stores the entity again, so an entity with several encrypted fields is written
        // once per field.
        f = e.getType().createField(name, new Value[] {new Value(val)});
        e.setField(f);
        store.updateEntity(e);
    }
    
    /**
     * Common entry point for decrypting and reencrypting passwords stored in the EntityStore.
     * @param newpass   The new password to be used to reencrypt the password stored in
     *                  the database.
     * @param oldpass   The password previously used to encrypt the database password.
     * @param etids     An array of TypedFieldEntity[], as returned by calling getEncryptedEntities,
     *                  or otherwise.
     * @throws GeneralSecurityException If anything goes wrong with the password update.
     * @throws EntityStoreException     If the quest for fetching entities goes pear-shaped     
     */
    public void execute (String newpass, String oldpass, EntityStoreDelegate.TypedFieldEntity etids[]) throws GeneralSecurityException, EntityStoreException {
        Entity         en;
        byte           barr[];
        int            j, i;
        PasswordCipher npc, opc;
        String         pt;
        List<String>   fnames;
        
        // Checked before any cipher is built, so bad arguments never touch the store.
        if (newpass == null || oldpass == null)
            throw new IllegalArgumentException ("Passwords cannot be null");
        
        if (etids == null)
            throw new IllegalArgumentException ("Candidate Entity list for re-encryption cannot be null");
        
        // Both ciphers are built once and reused for every field of every entity.
        npc = new PasswordCipher (newpass);
        opc = new PasswordCipher (oldpass);

        for (i = 0; i < etids.length; i++) {
            EntityStoreDelegate.TypedFieldEntity    tfe;
            
            tfe = etids[i];
            en = tfe.getEntity();
            Trace.debug("Found the entity " + en);
            
            fnames = tfe.getFieldNames();
            for (j = 0; j < fnames.size(); j++) {
                String           fldName;
                String           fval;
                    
                fldName = fnames.get (j);
                
                fval = en.getStringValue(fldName);
                // Fields with no value are skipped and left as they are.
                if (fval != null) {
                    barr = Decoder.decode(fval);
                    
                    // Decrypt with the old passphrase, then encrypt with the new. If this throws,
                    // the loop stops, and fields already updated stay stored under the new
                    // passphrase.
                    barr = npc.encrypt(opc.decrypt(barr));
                    
                    // Stored as Base64 text, the same form the Decoder above reads back.
                    pt = Encoder.encode(barr);
                    update (en, fldName, pt);
                }
            }
        }
    }

   /**
    * Re-encrypts all encrypted fields found in the store.
    */ 
    public void execute (String newpass, String oldpass) throws GeneralSecurityException, EntityStoreException {
        // A null key list selects every entity in the store that has encrypted fields.
        execute (newpass, oldpass, getEncryptedEntities(null));
    }
    
       /**
        * Finds the entities that have encrypted fields.
        * @param espks a list of ESPKs of potential entities for encryption password update, or null for all
        * @return the list of TypedFieldEntity[] entities with encrypted fields based on the ESPK list provided as an input
        * @throws EntityStoreException
        */
    public EntityStoreDelegate.TypedFieldEntity[] getEncryptedEntities (Collection<ESPK> espks) throws EntityStoreException {
        
        Set<ESPK> espkSet = null;

        // Copying into a set drops duplicate keys. Null is passed through unchanged and means the
        // whole store.
        if (espks != null) {
            espkSet = new HashSet<ESPK>();
            for (ESPK e : espks) {
                espkSet.add(e);
            }
        }

        // Only fields typed "encrypted" are returned for each entity.
        return EntityStoreDelegate.findEntitiesWithTypedFields(store, "encrypted", espkSet);
    }
} // End of ChangeEncryptedFields
