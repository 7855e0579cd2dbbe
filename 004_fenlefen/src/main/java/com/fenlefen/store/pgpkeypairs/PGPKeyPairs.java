/*
 * Loads PGP key pairs stored as child entities of a configuration entity and keeps them in a map
 * keyed by alias. configure decrypts each private key through the configuration context, fills the
 * map and then publishes the object through the static instance, which getInstance returns and
 * unload clears. readPrivateKey and findSecretKey work only on their own arguments: the first
 * parses encoded secret key rings, the second extracts one private key by ID with a passphrase.
 */
package com.fenlefen.store.pgpkeypairs;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;

public class PGPKeyPairs implements LoadableModule
{
    /**
     * Null until configure runs, so the lookup methods need a prior successful configure. A later
     * entity with the same alias replaces an earlier one.
     */
    private Map<String, PGPKeyPair> aliasToKeyPair;
    /**
     * Set only at the end of a successful configure and reset by unload, so getInstance returns
     * null before configuration, after unload, or when configure failed.
     */
    private static PGPKeyPairs instance = null;
    public static PGPKeyPairs getInstance()
    {
        return instance;
    }

    public List<PGPKeyPair> getKeyPairs()
    {
        // Builds a fresh list from the map values, so callers can change it without touching the
        // map; the order follows the HashMap.
        ArrayList<PGPKeyPair> keyPairs = new ArrayList<>();
        for (PGPKeyPair keyPair : aliasToKeyPair.values())
        {
            keyPairs.add(keyPair);
        }
        return keyPairs;
    }

    public PGPKeyPair getKeyPairFromAlias(String alias)
    {
        return aliasToKeyPair.get(alias);
    }

    public void configure(ConfigContext pack, Entity entity) throws EntityStoreException
    {
        try
        {
            Trace.debug("PGPKeyPairs: Configuring");
            EntityStore es = pack.getStore();
            EntityType keyPairType = es.getTypeForName("PGPKeyPair");
            Collection<ESPK> keyPairPks = es.listChildren(entity.getPK(), keyPairType);
            int size = keyPairPks.size();
            aliasToKeyPair = new HashMap<>(size);
            for (ESPK pk : keyPairPks)
            {
                Entity keyPairEntity = es.getEntity(pk);
                String alias = keyPairEntity.getStringValue("alias");
                byte[] publicKey = keyPairEntity.getBinaryValue("publicKey");
                // The private key is read as an encrypted field and decrypted by the config
                // context before PGPKeyPair gets it, while the public key is used as stored.
                byte[] privateKey = keyPairEntity.getEncryptedValue("privateKey");
                privateKey = pack.decrypt(privateKey);
                PGPKeyPair kp = new PGPKeyPair(alias, privateKey, publicKey);
                aliasToKeyPair.put(alias, kp);
            }


        } catch (Exception e)
        {
            // A failure on any single key pair aborts the whole load; instance then keeps its
            // previous value.
            throw new EntityStoreException("Error loading pgpkeypairs: ", e);
        }

        Trace.debug("pgpkeypairs configured");
        instance = this;
    }


    // returns a PGPSecretKeyRingCollection from an encoded PGP private key
    public PGPSecretKeyRingCollection readPrivateKey(byte[] bytes) throws IOException, PGPException
    {
        PGPSecretKeyRingCollection pgpSec = null;
        try(InputStream keyIn = new ByteArrayInputStream(bytes)
        )
        {
            // getDecoderStream accepts both ASCII-armored and binary input, so either encoding of
            // the key ring works.
            try(InputStream ds = PGPUtil.getDecoderStream(keyIn))
            {
                pgpSec = new PGPSecretKeyRingCollection(ds, new BcKeyFingerprintCalculator());
            }
        }
        return pgpSec;
    }

    public PGPPrivateKey findSecretKey(PGPSecretKeyRingCollection pgpSec, long keyID, char[] pass)
    throws PGPException, NoSuchProviderException
    {
        // The ID is searched across all rings in the collection; an unknown ID gives null and the
        // method returns null instead of throwing.
        PGPSecretKey pgpSecKey = pgpSec.getSecretKey(keyID);

        if (pgpSecKey == null)
        {
            return null;
        }

        // Decryption uses the JCE provider named BC, which must be registered.
        return pgpSecKey.extractPrivateKey(new JcePBESecretKeyDecryptorBuilder().setProvider("BC").build(pass));
    }

    public void unload()
    {
        Trace.debug("unloading pgpkeypairs");
        // Only the static reference is cleared; this object's alias map stays populated.
        instance = null;
    }

    public void load(LoadableModule parent, String name)
    {
        Trace.debug("loading pgpkeypairs");
    }
}
