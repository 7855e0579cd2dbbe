/*
 * Loads every KeyPair child entity under the configured entity into memory and indexes each pair
 * by entity key, fingerprint and alias. configure decrypts each private key through the config
 * context before building the KeyPair. It publishes this object as the shared instance only after
 * every entry has loaded, and unload clears it. Any load failure is rethrown as
 * EntityStoreException and leaves the shared instance as it was.
 */
package com.fenlefen.store.keypairs;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.xes.PortableESPKFactory;
import com.fenlefen.trace.Trace;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The deployed keypairs.
 *
 */
public class KeyPairs implements LoadableModule
{
	private Map<ESPK, KeyPair> keyPairs;
	private Map<String, KeyPair> fingerPrintToKeyPair;
	private Map <String, KeyPair> aliasToKeyPair;
	/**
	 * Null until configure succeeds and again after unload, so getInstance callers must handle
	 * null.
	 */
	private static KeyPairs instance = null;
	
	public static KeyPairs getInstance()
	{
		return instance;
	}
	
	/**
	 * Built from the fingerprint map, so pairs that share a fingerprint, such as several without
	 * public key bytes (all with an empty fingerprint), appear once. The order follows the
	 * HashMap.
	 */
	public List<KeyPair> getKeyPairs() {
		ArrayList<KeyPair> keyPairList = new ArrayList<KeyPair>();
		for(KeyPair keyPair : fingerPrintToKeyPair.values())
		{
			keyPairList.add(keyPair);
		}
		return keyPairList;
	}
	
	public KeyPair getKeyPair(ESPK pk)
	{
		return keyPairs.get(pk);
	}
	
	public KeyPair getKeyPairFromFingerPrint(String fingerPrint)
	{
		return fingerPrintToKeyPair.get(fingerPrint);
	}
	
	public KeyPair getKeyPairFromAlias(String alias)
	{
		return aliasToKeyPair.get(alias);
	}
	
	@Override
	public void configure(ConfigContext pack, Entity entity) throws EntityStoreException 
	{
		try 
		{
			Trace.debug("KeyPairs: Configuring");
			EntityStore es = pack.getStore();
			EntityType keyPairType = es.getTypeForName("KeyPair");
			Collection<ESPK> keyPairPks = es.listChildren(entity.getPK(), keyPairType);
			int numberCerts = keyPairPks.size();
			keyPairs = new HashMap<ESPK, KeyPair>(numberCerts);
			fingerPrintToKeyPair = new HashMap<String, KeyPair>(numberCerts);
			aliasToKeyPair = new HashMap<String, KeyPair>(numberCerts);
			PortableESPKFactory ppkf = PortableESPKFactory.newInstance();
			for(ESPK pk : keyPairPks)
			{
				Entity keyPairEntity = es.getEntity(pk);
				String alias = keyPairEntity.getStringValue("alias");
				
				String algorithm = keyPairEntity.getStringValue("algorithm");
				byte[] publicKey = keyPairEntity.getBinaryValue("publicKey");
				byte[] privateKey = keyPairEntity.getEncryptedValue("privateKey");
				privateKey = pack.decrypt(privateKey);
				KeyPair kp = new KeyPair(alias, algorithm, privateKey, publicKey);
				keyPairs.put(pk, kp);
                // Each pair is also stored under the portable form of its key, so a lookup by
                // either form finds it.
                keyPairs.put(ppkf.createPortableESPK(es, pk), kp);
				// A later pair with the same fingerprint or alias replaces the earlier one in that
				// map.
				fingerPrintToKeyPair.put(kp.getFingerPrint(), kp);
				aliasToKeyPair.put(alias, kp);
			}

            // Lists the registered security providers in order, for debug tracing only.
            Provider[] providers = Security.getProviders();
            Trace.debug("Registered providers, bouncycastle should be last.");
            for (int i = 0; i < providers.length; i++) {
                Trace.debug("Provider " + i + ": " + providers[i]);
            }
		} 
		catch( Exception e) 
		{
			throw new EntityStoreException("Error loading keypairs: ", e);
		}
		Trace.info("keypairs configured");
		KeyPairs.instance = this;
	}
	
	@Override
	public void unload()
	{
		Trace.debug("unloading keypairs");
		KeyPairs.instance = null;
	}

	/**
	 * Does no setup; the key pairs are read in configure.
	 */
	@Override
	public void load(LoadableModule parent, String name) {
		Trace.debug("loading keypairs");			
	}
}
