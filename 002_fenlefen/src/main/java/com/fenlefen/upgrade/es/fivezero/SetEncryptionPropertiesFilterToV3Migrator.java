package com.fenlefen.upgrade.es.fivezero;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;

/**
 * Updates Set Encryption Properties Filter entities and adds a KeyInfoFormat child.
 * 
 *    - If "usePreviousSymmetricKey = true"
 *      - the symmetric key is taken from the "symmetric.key" message attribute and the
 *        KeyInfoFormat references the EncryptedKey value type
 *    - Otherwise
 *      - a KeyInfoFormat with a default public key mask is added
 */
public class SetEncryptionPropertiesFilterToV3Migrator extends AbstractEntityMigrator {
	@Override
	public void migrate(EntityStore es, String passphrase, Entity e) throws EntityStoreException {
		boolean usePreviousSymmetricKey = e.getBooleanValue("usePreviousSymmetricKey");

		// Both branches add exactly one KeyInfoFormat child. Only this branch changes the filter's
		// own fields.
		if(usePreviousSymmetricKey) {
			// Take the symmetric key from a message attribute instead of including it in the message
			e.setStringField("includeSymmetricKeyInMessage", "0");
			e.setStringField("symmetricEncryptionKeyType", "keyInMessageAttribute");
			e.setStringField("symmetricKeyAttribute", "symmetric.key");
			e.setStringField("symmetricKeyEmbedMethod", "6");
			// The filter's field changes are saved before the child is attached, so the two writes
			// are independent.
			es.updateEntity(e);

			Entity ki = EntityStoreDelegate.createDefaultedEntity(es, "KeyInfoFormat");
			ki.setIntegerField("certLocation", 4);
			ki.setIntegerField("strType", 1);
			ki.setStringField("valueType", "http://docs.oasis-open.org/wss/oasis-wss-soap-message-security-1.1#EncryptedKey");
			// The KeyInfoFormat becomes a child of the migrated filter, keyed by its existing PK.
			es.addEntity(e.getPK(), ki);
		} else {
			// With usePreviousSymmetricKey false, the filter's fields are left as they were and
			// only the child is added.
			Entity ki = EntityStoreDelegate.createDefaultedEntity(es, "KeyInfoFormat");
			ki.setIntegerField("certLocation", 2);
			int publicKeyMask = 3;
			ki.setIntegerField("publicKeyInfoMask", publicKeyMask);
			es.addEntity(e.getPK(), ki);
		}

	}
	
}
