package com.fenlefen.store.util;

import com.fenlefen.common.base64.Decoder;
import com.fenlefen.common.base64.Encoder;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.trace.Trace;

import java.security.GeneralSecurityException;
import java.util.Collection;

/**
 * Utility for testing passphrases.
 */
public class PassphraseTest {

    /**
     * Known plaintext. It is encrypted under a passphrase and stored in the passphraseTest field,
     * and a passphrase is valid when decrypting that field gives this text back.
     */
    private static final String  ENCRYPTED_DATA = "http;//www.vendor.example";
    private static final String  FIELD_PASSPHRASE = "passphraseTest";
    public static final String   TYPE_CONF = "ESConfiguration";
    /**
     * Any lookup failure gives null, which callers treat as a store without the configuration
     * type.
     */
    private static EntityType getType(EntityStore store) {
        try{
            return store.getTypeForName(TYPE_CONF);
        }catch(EntityStoreException ese){
            return null;
        }
    }
    public static Entity getESConfigurationEntity(EntityStore store) throws EntityStoreException {


        Entity e = null;

        EntityType confType = PassphraseTest.getType(store);

        if(confType != null){
            Collection<ESPK> vepk = store.listChildren(store.getRootPK(),confType);
            // Exactly one configuration under the root is expected. Any other count gives null.
            if(vepk.size() == 1){
                e = store.getEntity(vepk.iterator().next());
            } else {
                Trace.info("Warning - configuration contains unexpected number of " + TYPE_CONF + " nodes:" + vepk.size());
            }
        }

        return e;
    }


    /**
     * Grab the entity representing the global configuration, then see if it has a passphrase set on the "passphraseTest" field.
     * If no such field, then set it now, and return true.
     * If set, then test if we can decode it.
     */
    public static boolean validPassphrase(EntityStore store, PasswordCipher cipher) {        

        byte[]       pass;
        String       encodedBinary;
        EntityType    conftype = null;
        String           passphraseTest;
        Entity confEntity = null;
                
        conftype = getType(store);
        
        // With no configuration type or entity there is nothing to test against, so the passphrase
        // is accepted.
        if (conftype == null) {
            Trace.error("Cannot test the supplied passphrase - '" + TYPE_CONF + "' type not available");
            return true;
        }

        try {
            
            confEntity = getESConfigurationEntity(store);
            
            if (confEntity == null) {
                return true;
            }
            
            passphraseTest = confEntity.getStringValue(FIELD_PASSPHRASE);
            
            // First use: an absent or empty field is seeded with the test text under this cipher,
            // so this passphrase becomes the reference for later checks.
            if ((passphraseTest == null) || (passphraseTest.length() == 0)) {
                // Encoding here and decoding at the comparison both use the platform default
                // charset.
                pass = cipher.encrypt(ENCRYPTED_DATA.getBytes());
                encodedBinary = Encoder.encode(pass);

                confEntity.setStringField(FIELD_PASSPHRASE, encodedBinary);
                store.updateEntity(confEntity);
                
                return true;
            } else
                return validPassphrase(confEntity, cipher);
        } catch (EntityStoreException exp) {
            Trace.error("Problem testing the passphrase with the entitystore: " + exp.getMessage());
        } catch (GeneralSecurityException exp) {
            Trace.error("Problem with the supplied passphrase", exp);
        }
        // Store and cipher errors are logged and reported as an invalid passphrase.
        return false;
    } // End of validPassphrase

    /**
     * Convenience method allowing a passphrase to be tested.
     */
    public static boolean validPassphrase(Entity e, String passphrase) throws GeneralSecurityException {

        PasswordCipher   cipher;
        
        cipher = new PasswordCipher(passphrase);
        return validPassphrase(e, cipher);
    } // End of validPassphrase
    

    /**
     * Given a configuration entity for the entitystore, decrypt its 'passphraseTest'
     * field with the cipher and check that it matches the known test data.
     * @param    e           The root of the configuration entity (having a field named 'passphraseTest')
     * @param    cipher      The cipher built from the passphrase being tested
     * @return   true        iff the passphrase is able to be tested successfully
     */
    public static boolean validPassphrase(Entity e, PasswordCipher cipher) throws GeneralSecurityException   {

        byte[]       decrypted;
        byte[]       barr;
        String       clear;
        String       passphraseTest;
        
        passphraseTest = e.getStringValue(FIELD_PASSPHRASE);
        if (passphraseTest == null)
            throw new IllegalArgumentException("Configuration Entity has no valid passphrase set");

        barr = Decoder.decode(passphraseTest);
        decrypted = cipher.decrypt(barr);
        
        clear = new String(decrypted);
        
        // A mismatch returns false. Cipher errors from decrypt propagate to the caller.
        return ENCRYPTED_DATA.equals(clear);
    } // End of validPassphrase

    /**
     * Convenience method allowing a passphrase to be tested.
     * Note that this method swallows any GeneralSecurityExceptions and returns false.
     */
    public static boolean validPassphrase(EntityStore store, String password) {
        try {
            // Failure to build the cipher is logged and gives false.
            PasswordCipher cipher = new PasswordCipher(password);
            return validPassphrase(store, cipher);
        } catch (GeneralSecurityException exp) {
            Trace.error("Problem with the supplied pasphrase");
        }
        return false;
    }
   
} // End of PassphraseTest
