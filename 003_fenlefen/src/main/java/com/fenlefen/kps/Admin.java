package com.fenlefen.kps;

import com.fenlefen.common.base64.Decoder;
import com.fenlefen.common.base64.Encoder;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.kps.query.ContainsQuery;
import com.fenlefen.trace.Trace;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;

/**
 * Provides additional functionality required for administrative tasks on KPS.
 */
public class Admin
{
  /**
   * Config key of the base64, encrypted sentinel used to check a passphrase.
   */
  static final String PASSPHRASE_TEST = "passphraseTest";

  /*
   * Re-encrypts the data and the passphrase sentinel of the given store.
   */
  public static void reEncrypt(PasswordCipher oldpc, PasswordCipher newpc, Environment env, String storeId) 
  throws IllegalArgumentException, SaveFailure, LoadFailure 
  {
    // Data is re-encrypted first, which also checks oldpc against the sentinel. Only after that is
    // the sentinel rewritten, so a failed data step leaves it matching the old passphrase.
    Store store = env.getStores().get(storeId);
    if (store == null) throw new IllegalArgumentException("Store does not exist with id: " + storeId);
    try
    {
    reEncryptStoreData(oldpc, newpc, store);
    // re-encrypt passphraseTest
    Trace.info("Re-encrypting store config sentinel value.");
    String passphraseTest = (String)store.getConfig().get(PASSPHRASE_TEST);
    try
    {
      String actual = new String(oldpc.decrypt(Decoder.decode(passphraseTest)));
      String result = Encoder.encode(newpc.encrypt(actual.getBytes()));
      store.getConfig().put(PASSPHRASE_TEST, result);
      // The new value is updated in memory and also persisted through the environment.
      env.updateConfigValue(storeId, PASSPHRASE_TEST, result);
      Trace.info("Config saved.");
    }
    catch(Exception e)
    {
      // Every failure here, including SaveFailure, is rethrown unchecked without its cause.
      throw new RuntimeException("Could not set passphrase for store: " + store.getIdentity() + ".");
    }
    }
    finally
    {
    Trace.info("Done. Disconnecting...");
    store.disconnect();
    }
    Trace.info("Finished.");
  }
  
  private static void reEncryptStoreData(PasswordCipher oldpc, PasswordCipher newpc, Store store) 
  throws IllegalArgumentException, SaveFailure
  {
    // first check if there are no secure properties in this store
    if(store.getSecureProperties().isEmpty())
      Trace.info("No secure properties specified via SecureProcessor(s) in config for store: " + store.getIdentity() + ". No data to re-encrypt.");
    
    // validate the old passphrase in the given password cipher against the
    //   saved passphraseTest sentinel in the given store's config
    validatePassphrase(oldpc, store);
    // now re-encrypt the data in batches of 1000
    boolean done = false;
    int BATCH_SIZE = 1000;
    Trace.info("Re-encrypting data in store: " + store.getIdentity() + ". Batch size: " + BATCH_SIZE + ".");
    // Each batch has its own transaction, so batches already committed stay committed if a later
    // one fails.
    for(int start=0; start < Integer.MAX_VALUE-1 && !done; start += BATCH_SIZE)
    {
      // get the next 1000 objects
      int end = start + BATCH_SIZE - 1;
      Trace.info("Getting objects: " + start + " to: " + end + " (inclusive)...");
      Transaction txn = store.beginTransaction();
      try
      {
      // set old cipher into the store context so that SecureProcessor 
      //   can use it to decrypt the secure properties
      store.getContext().put("passwordCipher", oldpc);
      List<Map<String,Object>> objs = txn.query(new ContainsQuery(), start, end);
      if(objs.size() > 0)
      {
        Trace.info("Going to re-encrypt data in " + objs.size() + " object(s)...");
        // set new cipher into the store context so that SecureProcessor 
        //   can use it to encrypt the secure properties
        store.getContext().put("passwordCipher", newpc);
        for(Map<String,Object> o : objs) txn.update(o);
      }
      else
      {
        Trace.info("No more objects found in store.");
        // The first empty page ends the loop.
        done = true;
      }
      txn.commit();
      }
      catch(Exception e)
      {
        // This only undoes the current batch.
        txn.rollback();
        throw new RuntimeException("Failed to re-encrypt data", e);
      }
    }
    
  }

  private static void validatePassphrase(PasswordCipher oldpc, Store store) 
  throws IllegalArgumentException
  {
    String passphraseTest = (String)store.getConfig().get(PASSPHRASE_TEST);
    // Without the sentinel the passphrase cannot be checked, so nothing is re-encrypted.
    if(passphraseTest == null)
      throw new RuntimeException("Cannot validate passphrase. Run KPS 7.0 to 7.1 upgrade script before attempting to re-encrpt data.");
    String decryptedPassphraseTest;
    try
    {
      decryptedPassphraseTest = new String(oldpc.decrypt(Decoder.decode(passphraseTest)));
    }
    catch(GeneralSecurityException e)
    {
      throw new RuntimeException("Could not validate entered passphrase for store: " + store.getIdentity() + ". Not re-encrypting data.", e);
    }
    // A decrypt that succeeds but yields a different value means a wrong passphrase. Decryption
    // errors above surface as RuntimeException instead.
    if(!decryptedPassphraseTest.equals("http;//www.vendor.example"))
    {
      throw new IllegalArgumentException("The old passphrase is incorrect for store: " + store.getIdentity() + ". Retry.");
    }
  }
  
}
