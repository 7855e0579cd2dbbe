/*
 * Keeps, for each source store, a schema record in a separate schema store, holding a known test
 * value encrypted with that store's passphrase cipher, so a later failure to decrypt it reveals a
 * passphrase change. The constructor opens the schema store and loads or creates the record, and
 * callers must call close() afterwards. checkForChanges runs this check over many stores, puts
 * each changed store into admin mode and logs the list. reEncryptPassphraseTest rewrites the test
 * value with the current cipher, and validatePassphraseTest checks a candidate passphrase. When no
 * schema store exists, the instance methods do nothing and return a fixed answer.
 */
package com.fenlefen.kps.admin;

import com.fenlefen.common.base64.Decoder;
import com.fenlefen.common.base64.Encoder;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.kps.CreateObjectFailure;
import com.fenlefen.kps.Factory;
import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.Type;
import com.fenlefen.kps.impl.Validator;
import com.fenlefen.kps.storeImpl.AbstractStore;
import com.fenlefen.trace.Trace;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* KPS Schema.
* 
* Schema information is kept in a separate schema store created from
* the source store.
* 
*/
public class Schema {

	/**
	 * A failure on one store, including failure to build its Schema, is caught and logged, so the
	 * remaining stores are still checked; the declared checked exceptions are therefore not thrown
	 * by the loop itself.
	 */
	public static void checkForChanges( Collection<Store> stores )
		throws
			CreateObjectFailure,
			GeneralSecurityException,
			ObjectNotFound,
			ObjectExists
	{
		Trace.info("Checking for passphrase changes...");
		List<String> storeList = new ArrayList<String>();
		for( Store store : stores ) {
			try {
				Trace.debug("Checking: " + store.getIdentity());
				Schema schema = new Schema( store );
				try {
					if( schema.hasPassphraseChanged() ) {
						store.setAdminMode(true);
						storeList.add(store.getIdentity());
					}
				} finally {
					// Closing in finally disconnects the schema store even when
					// hasPassphraseChanged throws.
					schema.close();
				}
			}
			catch( Exception e ) {
				Trace.error( "Schema check failed for store: " + store.getIdentity(), e );
			}
		}
		if( storeList.isEmpty() ) {
			Trace.info("No passphrase changes detected.");
		} else {
			Trace.info("Passphrase change has been detected for the following table(s).");
			Trace.info("Use kpsadmin to re-encrypt data and passphrase test.");
			Trace.info("Table(s) will remain in admin mode until this is done.");
			Trace.indentEnter();
			for( String id : storeList ) {
				Trace.info(id);
			}
			Trace.indentLeave();
		}
	}

	/**
	* Create a Schema instance for the given source store.
	* Opens the schema store. Call close() to release.
	*
	*/
	public Schema( Store srcStore ) throws
        GeneralSecurityException, CreateObjectFailure
	{
	    store = createSchemaStore(srcStore);
		// If initSchema throws, the caller never receives the instance and cannot close it, so the
		// constructor closes the schema store itself before the exception propagates.
		boolean initialised = false;
		try {
			initSchema(srcStore);
			initialised = true;
		} finally {
			if( !initialised ) {
				close();
			}
		}
	}

	/**
	 * The source store must be an AbstractStore, otherwise the cast throws ClassCastException; the
	 * "key" entry tells the schema store that "storeId" is the property identifying each record.
	 */
	public static Store createSchemaStore( Store srcStore ) throws CreateObjectFailure {			
		Type type = createSchemaType();
		Map<String,Object> config = new HashMap<String,Object>();
		config.put("key", "storeId");
		AbstractStore abstractSrcStore = (AbstractStore) srcStore;
		return abstractSrcStore.createSchemaStore(type, config);
	}

	/**
	 * Disconnect failures are logged rather than thrown, so this can run in finally blocks without
	 * replacing an exception already in flight.
	 */
	public void close() {
		if( store == null ) {
			return;
		}
		try {
			store.disconnect();
		} catch( Exception e ) {
			Trace.error( "Failed to disconnect from store: " + store.getIdentity(), e);
		}
	}
	
	/**
	* Type changes are not tracked; always returns false.
	*/
	public boolean hasTypeChanged(Type esType) {		
		return false;
	}
	
	/**
	*  Type information is not stored; does nothing.
	*/	
	public void setType( Type esType ) {				
	}

	/**
	 * Uses the cipher from the schema store's context, that is, the currently configured
	 * passphrase; true means the stored test value no longer decrypts to TESTSTRING under it.
	 */
	public boolean hasPassphraseChanged() throws GeneralSecurityException {
	    if( store == null ) {
	        return false;
	    }
		PasswordCipher pc = (PasswordCipher)store.getContext().get().get("passwordCipher");
		return !decryptsToTestString(pc);
	}

	public void reEncryptPassphraseTest() throws GeneralSecurityException, ObjectNotFound, ObjectExists {
	    if( this.store == null ) {
	        return;
	    }
		// The in-memory record is changed first and then persisted by the update; afterwards
		// hasPassphraseChanged returns false for the current cipher.
		updatePassphraseTest();
		Transaction txn = this.store.beginTransaction();
		try {
			txn.update( schema );
		} finally {
			txn.close();
		}
	}

	public boolean validatePassphraseTest(String pwd) throws GeneralSecurityException {
	    if( this.store == null ) {
	        return true;
	    }
		// A cipher built from the candidate passphrase, so an old passphrase can be checked
		// against the stored record before it is re-encrypted.
		PasswordCipher pc = new PasswordCipher( pwd );
		return decryptsToTestString(pc);
	}

	/**
	 * A cipher of another passphrase either decrypts the test value to other text or fails to
	 * decrypt it (authenticated encryption); both mean the passphrase does not match.
	 */
	private boolean decryptsToTestString(PasswordCipher pc) {
		try {
			// The stored value is base64 text, so it is decoded to bytes before decryption; the
			// plaintext bytes are turned back into a String with the platform charset, the same
			// one getBytes uses when encrypting.
			byte encryptedPassphraseTest[] = Decoder.decode( (String)schema.get("passphraseTest") );
			return new String( pc.decrypt(encryptedPassphraseTest) ).equals( TESTSTRING );
		} catch( GeneralSecurityException e ) {
			return false;
		}
	}

	/**
	 * The encrypted test value of this store's schema; null with no schema store.
	 */
	public String getPassphraseTest() {
	    if( this.store == null ) {
	        return null;
	    }
		return (String)schema.get("passphraseTest");
	}

	/**
	 * Removes the record keyed by its storeId, so the next Schema built for the same source store
	 * creates a fresh record with the current cipher.
	 */
	public void delete() throws ObjectNotFound {
	    if( this.store == null ) {
	        return;
	    }
		Transaction txn = store.beginTransaction();
		try {
			txn.delete(schema.get("storeId"));
		} finally {
			txn.close();			
		}
	}

	private Schema() throws CreateObjectFailure {}
		
	/**
	 * Looks up the record by a safe id derived from the source store's identity; on ObjectNotFound
	 * it builds a new record and creates it in the same transaction, which is closed in finally on
	 * both paths.
	 */
	private void initSchema(Store srcStore) throws GeneralSecurityException {	
	    if( this.store == null ) {
	        return;
	    }
		//------------------------------------------------------
		// Open existing or create new schema object
		//
		String id = Validator.createSafeId(srcStore.getIdentity());
		Transaction txn = this.store.beginTransaction();
		try {		
			this.schema  = txn.get(id);
			Trace.debug("GOT schema object for store: " + srcStore.getIdentity());
			Trace.debug("passphraseTest: " + this.schema.get("passphraseTest"));			
		} catch (ObjectNotFound e){
			try {
				this.schema = new HashMap<String,Object>();
				this.schema.put("storeId", id);
				this.schema.put("version", "1.0" );
				// Must run before create so the new record is stored with its test value already
				// set.
				updatePassphraseTest();
				txn.create(this.schema);
				Trace.debug("CREATED schema object for store: " + srcStore.getIdentity());
				Trace.debug("passphraseTest: " + this.schema.get("passphraseTest"));				
			} catch( ObjectExists f ) {
				// The get in this same transaction has just reported no object, so ObjectExists
				// here is treated as an internal error rather than a recoverable case.
				throw new RuntimeException( "Programmer error. Trying to create schema object for store: " 
						+ srcStore.getIdentity() + "Object should not exist at this point.");
			}
		} finally {
			txn.close();
		}
	}

	/**
	 * Encrypts TESTSTRING with the context cipher and base64-encodes it into the map only; nothing
	 * is persisted until the caller runs create or update.
	 */
	private void updatePassphraseTest() throws GeneralSecurityException {
	    if( this.store == null ) {
	        return;
	    }
		PasswordCipher pc = (PasswordCipher)this.store.getContext().get().get("passwordCipher");
		byte encryptedTestString[] = pc.encrypt( TESTSTRING.getBytes());
		String encodedTestString = Encoder.encode( encryptedTestString );
		this.schema.put("passphraseTest", encodedTestString);
	}
	
	/**
	 * Type of a schema record, keyed by storeId; the "type" property is declared, though nothing
	 * in this class writes it.
	 */
	private static Type createSchemaType() throws CreateObjectFailure {			
		Map<String,Object> properties  = new HashMap<String,Object>();
		properties.put("storeId","java.lang.String");
		properties.put("version","java.lang.String");
		properties.put("passphraseTest","java.lang.String");
		properties.put("type","java.util.Map<java.lang.String>");
		return Factory.createType("KPSSchema","Store schema information.", properties );		
	}
	
	/**
	 * Fixed plaintext compared after decryption; changing it makes every existing record look like
	 * a passphrase change.
	 */
	private static String TESTSTRING = "http;//www.passphrase-check.example";
	private Store store;
	/**
	 * Record of the schema object for the source store; null only when there is no schema store.
	 */
	private Map<String,Object> schema;
		
}
