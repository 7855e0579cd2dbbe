package com.fenlefen.upgrade.es.fivezero;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

/**
 * Adds a KeyInfoFormat child to SAML insert filters, derived from the
 * 'subjectConfirmationKeyInfo' field, and sets "keyType" to asymmetric
 * for Holder of Key subject confirmation.
 */
public class SamlInsertFilterAddSubjectConfKeyInfoMigrator extends AbstractEntityMigrator {
	/**
	 * Each call adds a new KeyInfoFormat child, so running this twice on the same filter leaves
	 * two children.
	 */
	@Override
	public void migrate(EntityStore es, String passphrase, Entity e) throws EntityStoreException {
		Trace.info("SamlInsertFilterAddSubjectConfKeyInfoMigrator: Running for " + e.getStringValue("name"));
		
		String subjectConfirmationMethod = e.getStringValue("subjectConfirmationMethod");

		// Any method value containing "Holder of Key" switches keyType to asymmetric. The change
		// is stored before the child is added.
		if(subjectConfirmationMethod != null && subjectConfirmationMethod.contains("Holder of Key")) {
			e.setStringField("keyType", "asymmetric");
			es.updateEntity(e);
		}
		
		createSubjectConfirmationKeyInfo(es, e);
	}
	
	private void createSubjectConfirmationKeyInfo(EntityStore es, Entity e) throws EntityStoreException {
		// Holder of Key filters get a public key mask matching their 'subjectConfirmationKeyInfo' setting;
		// every other filter gets the default mask.
		
		Entity ki = EntityStoreDelegate.createDefaultedEntity(es, "KeyInfoFormat");

		ki.setIntegerField("certLocation", 2);

		int subjectConfirmationKeyInfo = e.getIntegerValue("subjectConfirmationKeyInfo");
		String subjectConfirmationMethod = e.getStringValue("subjectConfirmationMethod");
		int publicKeyMask = 0;
		
		// The mask choice needs an exact "Holder of Key" match. A null or other method gets mask
		// 1.
		if(subjectConfirmationMethod != null && subjectConfirmationMethod.equals("Holder of Key")) {
			if(subjectConfirmationKeyInfo == 1) {
				publicKeyMask = 1;
			} else if(subjectConfirmationKeyInfo == 3) {
				publicKeyMask = 8;
			} else if(subjectConfirmationKeyInfo == 2) {
				publicKeyMask = 4;
				// Only key info 2 fills keyNameValue, and the value is taken from the
				// authenticated subject id at runtime.
				ki.setStringField("keyNameValue", "${authentication.subject.id}");
			} else {
				// Values other than 1, 2 and 3 fall back to the same mask as 1.
				publicKeyMask = 1;
			}
		} else { 
			publicKeyMask = 1;
		}

		ki.setIntegerField("publicKeyInfoMask", publicKeyMask);
		// The KeyInfoFormat is stored as a child of the filter being migrated.
		es.addEntity(e.getPK(), ki);
	}
}
