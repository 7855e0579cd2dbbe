/*
 * Loads every KeyPair child entity of the configured entity into memory and serves lookups by
 * entity key or by public-key fingerprint. configure must run before any getter, because both maps
 * are created there. It publishes the instance through getInstance only after every pair has
 * loaded, and unload clears that reference. Any load error is wrapped in an EntityStoreException
 * and leaves getInstance unchanged.
 */
package com.fenlefen.store.keypairs;

import com.fenlefen.dwe.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.xes.PortableESPKFactory;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.trace.Trace;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class KeyPairs implements LoadableModule {
    /**
     * Each pair is stored twice, under its local key and under its portable key, so either form of
     * ESPK finds it.
     */
    private Map<ESPK,KeyPair> keyPairs; 
    /**
     * Keyed by getFingerPrint, so pairs with equal fingerprints keep only the last one loaded.
     * This includes several pairs with no public key or with an unparsable one, since they all map
     * to "".
     */
    private Map<String,KeyPair> fingerPrintToKeyPair;

    private static KeyPairs self = null; 


    /**
     * This method gets the KeyPairs object
     * @return KeyPairs 
     */
    public static KeyPairs getInstance() {
    	return self;
    }

    /**
     * This method returns a copy of the list of all the key pairs
     * @return List&lt;KeyPair&gt;
     */
    public List<KeyPair> getKeyPairs () {
	// Built from the fingerprint map rather than keyPairs, so each pair is listed once, but pairs
	// overwritten by a duplicate fingerprint are absent.
	ArrayList<KeyPair> v = new ArrayList<KeyPair>();
	KeyPair i;

	for (Iterator iter = fingerPrintToKeyPair.values().iterator(); iter.hasNext(); ) {
	    i = (KeyPair) iter.next();
	    v.add(i);
	}

	return v;
    }

    public KeyPair getKeyPair(ESPK pk) {
    	return keyPairs.get(pk);
    	
    }

    public KeyPair getKeyPairFromFingerPrint(String fingerPrint) {
	return fingerPrintToKeyPair.get(fingerPrint);
	
    }

    @Override
    public void configure(SolutionPack sp, Entity entity) throws EntityStoreException {
		try {
		    Trace.debug("KeyPairs: Configuring");
	
			EntityStore es = sp.getStore();
			EntityType keyPairType = es.getTypeForName("KeyPair");
			Collection<ESPK> keyPairPks = es.listChildren(entity.getPK(), keyPairType);
			int numberCerts = keyPairPks.size();
			keyPairs = new HashMap<ESPK,KeyPair>(numberCerts);
			fingerPrintToKeyPair = new HashMap<String,KeyPair>(numberCerts);
		    PortableESPKFactory ppkf = PortableESPKFactory.newInstance();

			
			for (ESPK pk : keyPairPks) {
				Entity keyPairEntity = es.getEntity(pk);
				String alias = keyPairEntity.getStringValue("alias");
				String algorithm = keyPairEntity.getStringValue("algorithm");
				byte []publicKey = keyPairEntity.getBinaryValue("publicKey");
				byte []privateKey = keyPairEntity.getBinaryValue("privateKey");
				// Constructing the pair parses its PEM private key, so one bad entry aborts the
				// whole configure.
				KeyPair kp = new KeyPair(alias, algorithm, privateKey, publicKey);
				// Register the key pair under both the local and the portable key
				keyPairs.put(pk, kp);
				keyPairs.put(ppkf.createPortableESPK(es, pk), kp);
				fingerPrintToKeyPair.put(kp.getFingerPrint(), kp);
			}	
			
			// The provider order is only logged; nothing checks it.
			Provider provider[] = Security.getProviders();
			Trace.debug("Registered providers, bouncycastle should be last.");
			for (int a=0; a < provider.length; a++) {
				Trace.debug("Provider "+a+": "+provider[a]);
			}

		    
		} catch (Exception e) {
		    throw new EntityStoreException("Error loading keypairs: ", e);
		}
		Trace.info("keypairs configured");
	
		self = this;
    }
    
    @Override
    public void unload() {
		Trace.debug("unloading keypairs");
		self = null;
    }

    @Override
    public void load(LoadableModule parent, String name) {
    	Trace.debug("loading keypairs");
    }
    
}
