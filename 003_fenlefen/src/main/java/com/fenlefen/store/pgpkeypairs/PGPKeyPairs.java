package com.fenlefen.store.pgpkeypairs;

import com.fenlefen.dwe.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;

/**
 * Loadable module that indexes PGP key pairs by alias and offers helpers to decode PGP key
 * material.
 */
public class PGPKeyPairs implements LoadableModule {
    private Map<String,PGPKeyPair> aliasToKeyPair;

    private static PGPKeyPairs self = null; 


    /**
     * This method gets the PGPKeyPairs object
     * @return PGPKeyPairs 
     */
    public static PGPKeyPairs getInstance() {
    	return self;
    }

    /**
     * This method returns a copy of the list of all the key pairs
     * @return List&lt;PGPKeyPair&gt;
     */
    public List<PGPKeyPair> getKeyPairs () {
	// Returns a new list on each call, but the PGPKeyPair objects are shared.
	ArrayList<PGPKeyPair> v = new ArrayList<PGPKeyPair>();
	PGPKeyPair i;

	for (Iterator iter = aliasToKeyPair.values().iterator(); iter.hasNext(); ) {
	    i = (PGPKeyPair) iter.next();
	    v.add(i);
	}

	return v;
    }

    public PGPKeyPair getKeyPairFromAlias(String alias) {
	return aliasToKeyPair.get(alias);
    	
    }


    @Override
    public void configure(SolutionPack sp, Entity entity) throws EntityStoreException {
		try {
		    Trace.debug("PGPKeyPairs: Configuring");
	
			EntityStore es = sp.getStore();
			EntityType keyPairType = es.getTypeForName("PGPKeyPair");
			Collection<ESPK> keyPairPks = es.listChildren(entity.getPK(), keyPairType);
			int size = keyPairPks.size();
			// The map is replaced, not merged, on each configure.
			aliasToKeyPair = new HashMap<String,PGPKeyPair>(size);
			
			for (ESPK pk : keyPairPks) {
				Entity keyPairEntity = es.getEntity(pk);
				String alias = keyPairEntity.getStringValue("alias");
				byte []publicKey = keyPairEntity.getBinaryValue("publicKey");
				byte []privateKey = keyPairEntity.getBinaryValue("privateKey");
				// Only the raw bytes are stored here, and no key is decoded during configure.
				PGPKeyPair kp = new PGPKeyPair(alias, privateKey, publicKey);
				// A later entry with the same alias replaces the earlier one.
				aliasToKeyPair.put(alias, kp);
			}	
			
		} catch (Exception e) {
		    // Any failure aborts the whole load, and self is not set.
		    throw new EntityStoreException("Error loading pgpkeypairs: ", e);
		}
		Trace.debug("pgpkeypairs configured");
	
		self = this;
    }
    
    public PGPSecretKeyRingCollection readPrivateKey(byte[] bytes) throws IOException, PGPException {
    	InputStream keyIn = new ByteArrayInputStream(bytes);
    	// getDecoderStream accepts both ASCII-armored and binary key data.
    	PGPSecretKeyRingCollection pgpSec = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(keyIn));
    	// Runs only when parsing succeeds. Closing a ByteArrayInputStream has no effect either
    	// way.
    	keyIn.close();
    	return  pgpSec;
    }
    
        /**
     * Find the secret key corresponding to keyID in the given secret key ring collection, if it
     * exists, and extract its private key.
     * 
     * @param pgpSec secret key ring collection to search.
     * @param keyID keyID we want.
     * @param pass passphrase to decrypt secret key with.
     * @return the private key, or null if no secret key matches keyID
     * @throws PGPException
     * @throws NoSuchProviderException
     */
    public PGPPrivateKey findSecretKey(PGPSecretKeyRingCollection pgpSec, long keyID, char[] pass)
        throws PGPException, NoSuchProviderException
    {
        // Searches every ring in the collection and returns null when no secret key has this ID.
        PGPSecretKey pgpSecKey = pgpSec.getSecretKey(keyID);

        if (pgpSecKey == null)
        {
            return null;
        }

        // Needs the "BC" provider registered. A wrong passphrase raises PGPException.
        return pgpSecKey.extractPrivateKey(pass,  "BC");
    }
    
    public PGPPublicKey readPublicKey(byte[] bytes) throws IOException, PGPException {
    	InputStream keyIn = new ByteArrayInputStream(bytes);
    	PGPPublicKey pubKey = readPublicKey(keyIn);
    	keyIn.close();
    	return  pubKey;
    }

    /**
     * A simple routine that reads a key ring collection from a stream and returns the first
     * available key suitable for encryption.
     * 
     * @param input stream holding the key ring collection
     * @return the first encryption key found
     * @throws IOException
     * @throws PGPException
     */
    public PGPPublicKey readPublicKey(InputStream input) throws IOException, PGPException
    {
        PGPPublicKeyRingCollection pgpPub = new PGPPublicKeyRingCollection(
            PGPUtil.getDecoderStream(input));

        //
        // we just loop through the collection till we find a key suitable for encryption
        //

        Iterator keyRingIter = pgpPub.getKeyRings();
        // Returns the first encryption-capable key in ring and key iteration order. Signing-only
        // keys are skipped.
        while (keyRingIter.hasNext())
        {
            PGPPublicKeyRing    keyRing = (PGPPublicKeyRing)keyRingIter.next();

            Iterator    keyIter = keyRing.getPublicKeys();
            while (keyIter.hasNext())
            {
                PGPPublicKey    key = (PGPPublicKey)keyIter.next();

                if (key.isEncryptionKey())
                {
                    return key;
                }
            }
        }

        // An empty collection or one with no encryption key ends here with an unchecked exception,
        // not a PGPException.
        throw new IllegalArgumentException("Can't find encryption key in key ring.");
    }
    
       @Override
       public void unload() {
		Trace.debug("unloading pgpkeypairs");
		self = null;
    }

    @Override
    public void load(LoadableModule parent, String name) {
    	Trace.debug("loading pgpkeypairs");
    }
    
}
