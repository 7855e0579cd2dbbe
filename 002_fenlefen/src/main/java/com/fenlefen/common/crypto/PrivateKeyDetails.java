package com.fenlefen.common.crypto;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;

import java.security.PrivateKey;

/**
 * A helper class to hold private key details.
 *  
 */
public class PrivateKeyDetails {
    
	/**
	 * The private key being described.
	 */
    PrivateKey privateKey = null;
    /**
	 * The identifier of the key.
	 */
    String keyId = null;
      
    /**
	 * The OpenSSL engine that refers to the key.
	 */
    String engine = "";
    
    /**
	 * The name of the CertificateRealm entity from which the key can be obtained.
	 */
    String certificateRealm = "";
    /**
	 * How the key is stored in the configuration, LOCAL by default.
	 */
    String storeType = "LOCAL";
    /**
	 * Openssl conversation entity
	 */
    String conversation = ""; 
    
    /**
     * Creates an empty object.
     */
    public PrivateKeyDetails() {}
    
    /**
     * Creates an object with the given values.
     * 
     * @param pk    private key
     * @param keyid    key identifier
     * @param engine    name of OpenSSL engine
     * @param conversation Name of the OpenSSl conversation entity
     * @param certificateRealm  name of the associated certificate realm
     * @param storetype how the key is stored in the configuration
     */
    public PrivateKeyDetails(PrivateKey pk, String keyid, String engine,
    		String conversation, String certificateRealm, String storetype) {
        // Values are stored as given, so null arguments replace the "" and "LOCAL" defaults.
        privateKey = pk;
        keyId = keyid;
        this.engine = engine;
        this.certificateRealm = certificateRealm;
        this.storeType = storetype;
        this.conversation = conversation;
    }
    /**
	 * Returns the engine name.
	 * 
	 * @return engine name
	 */
	public String getEngine() {
		return engine;
	}
	
	/**
	 * Sets the engine name.
	 * 
	 * @param engine    engine name
	 */
	public void setEngine(String engine) {
		this.engine = engine;
	}
	
	public String getKeyId() {
		return keyId;
	} 
	
	public void setKeyId(String keyid) {
		keyId = keyid;
	}
	
	/**
	 * Returns the stored private key.
	 * 
	 * @return  stored private key
	 */
	public PrivateKey getPrivateKey() {
		return privateKey;
	}
	
	/**
	 * Sets the stored private key.
	 * 
	 * @param pk    private key
	 */
	public void setPrivateKey(PrivateKey pk) {
		privateKey = pk;
	}
	
	/**
	 * Returns the certificate realm name.
	 * 
	 * @return  realm name
	 */
	public String getCertificateRealm() {
		return certificateRealm;
	}
	
	/**
	 * Sets the certificate realm name.
	 * 
	 * @param certificateRealm  certificate realm name
	 */
	public void setCertificateRealm(String certificateRealm) {
		this.certificateRealm = certificateRealm; 
	}
	
	/**
	 * Get how the key is stored in the configuration 
	 * 
	 * @return the storeType
	 */
	public String getStoreType() {
		return storeType;
	}
	/**
	 * Sets how the key is stored in the configuration
	 * @param storeType
	 */
	public void setStoreType(String storeType) {
		this.storeType = storeType;
	}
	
	public String getConversation() {
		return conversation;
	}

	public void setConversation(String conversation) {
		this.conversation = conversation;
	}
	/**
     * Updates the entity with values form this object.
     * 
     * @param cipher    password cipher to use
     * @param entity    entity to update
     * @throws Exception
     */
    public void updateToEntity(PasswordCipher cipher, Entity entity) throws Exception {
    	// Only the key's encoded form is encrypted and saved under "key". With no key set, any
    	// "key" value already on the entity is left as it was.
    	if (privateKey != null) {
    		byte keyBytes[] = privateKey.getEncoded();
    		byte dataBytes[] = cipher.encrypt(keyBytes);
    		entity.setEncryptedValue("key", dataBytes);
    	}
    	// engine and storeType are always written. keyId, certificateRealm and conversation are
    	// skipped when null.
    	entity.setStringField("engine", engine);
    	if(keyId != null)
    		entity.setStringField("keyId", keyId);
        if (certificateRealm != null)
        	entity.setStringField("certificateRealm", certificateRealm);
        if (conversation != null)
        	entity.setStringField("conversation", conversation);
        entity.setStringField("storeType", storeType);
    }
    
    /**
     * Updates this object using values from the given entity.
     * 
     * @param entity    entity to use
     * @throws Exception
     */
    public void updateFromEntity(Entity entity) throws Exception {
    	// A null entity, or one whose key is missing or the store's null key, leaves every field
    	// unchanged.
    	if (entity == null) {
    		return;
    	}
    	
        ESPK epk = entity.getPK();
        if (epk == null || epk.equals(EntityStore.ES_NULL_PK)) {
        	return;
        }
        
        // A field is replaced only when the entity holds it, so defaults such as "LOCAL" survive
        // absent fields. The private key is never read back here.
        if (entity.containsKey("engine")) {
        	engine = entity.getStringValue("engine");
        }
        if (entity.containsKey("keyId")) {
        	keyId = entity.getStringValue("keyId");
        }
        if (entity.containsKey("certificateRealm")) {
        	certificateRealm = entity.getStringValue("certificateRealm");
        }
        if (entity.containsKey("conversation")) {
        	conversation = entity.getStringValue("conversation");
        }
        if (entity.containsKey("storeType")) {
        	storeType = entity.getStringValue("storeType");
        }
    }
}
