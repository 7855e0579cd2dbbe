/*
 * Gives a WS username insert filter a signing step when its itemsToSign bit mask is non-zero, and
 * leaves it unchanged when the mask is zero. A GenerateSignatureFilter is created under the same
 * parent, taking its signing certificate, inclusive-namespace setting and actor from the original.
 * Each mask bit decides one thing the new filter signs. The new filter gets a default
 * KeyInfoFormat child and is then passed with the original to Util.wireInAfter.
 */
package com.fenlefen.upgrade.es.fivezero;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.Value;
import com.fenlefen.trace.Trace;

/**
 * Adds a signature filter after the WS username insert filter
 * when any items to sign are selected.
 */
public class WSUsernameInsertFilterAddSigningMigrator extends AbstractEntityMigrator {
	
	@Override
	public void migrate(EntityStore es, String passphrase, Entity e) throws EntityStoreException {
		Trace.info("WSUsernameInsertFilterAddSigningMigrator: Running for " + e.getStringValue("name"));

		// itemsToSign is a bit mask: 1 selects the token, 2 the Body, 4 the timestamp, so 5 signs
		// the token and the timestamp.
		int itemsToSign = e.getIntegerValue("itemsToSign");
		
		// only add a signing filter when something is selected to sign
		if(itemsToSign != 0) {
			addSignatureFilterForTokenBody(es, e);
		}
		
		Trace.info("WSUsernameInsertFilterAddSigningMigrator: Completed for " + e.getStringValue("name"));
	}

	private void addSignatureFilterForTokenBody(EntityStore es, Entity e) throws EntityStoreException {
		String actor = e.getStringValue("actor");
		// The mask is read again here rather than passed in; the only caller reaches this when it
		// is non-zero.
		int itemsToSign = e.getIntegerValue("itemsToSign");
		
		EntityType signingFilterType = es.getTypeForName("GenerateSignatureFilter");

		Entity signingFilter = EntityStoreDelegate.createDefaultedEntity(es, signingFilterType);
		signingFilter.setStringField("name", e.getStringValue("name") + "-GenerateTokenSignature");
		signingFilter.setReferenceField("signingCert", e.getReferenceValue("signingCert"));
		signingFilter.setStringField("specifyInclusiveNamespaces", e.getStringValue("specifyInclusiveNamespaces"));
		signingFilter.setStringField("appendToRootOrSoapHeader", "0");
		
		// put the Body in the wsuIdElementSpecification
		if((itemsToSign & 2) == 2) {
			// If the helper returns an empty array, the field keeps the value the defaulted entity
			// was given.
			Value[] toSignVals = com.fenlefen.upgrade.es.fivezero.Util.getSoftElementSpecifiersToSignBody(es);
			if(toSignVals.length > 0) {
				signingFilter.setField("wsuIdElementSpecification", toSignVals);
			}
		}
		
		// include timestamp if selected
		if((itemsToSign & 4) == 4) {
			signingFilter.setIntegerField("additionalItemsToSign", 4);
		}

		// include token if selected
		if((itemsToSign & 1) == 1) {
			// The XPath entity is created in the store here and only its key is stored on the
			// filter.
			signingFilter.setReferenceField("wsuIdXPath", createWhatToSignXPath(es, actor));
		}
		
		signingFilter.setStringField("actor", actor);

		// Default KeyInfoFormat
		Entity ki = EntityStoreDelegate.createDefaultedEntity(es, "KeyInfoFormat");
		ki.setIntegerField("certLocation", 2);
		int publicKeyMask = 3;
		ki.setIntegerField("publicKeyInfoMask", publicKeyMask);
		
		// The filter is added beside the username filter, under its parent, and then reloaded so
		// that its assigned key exists as the parent for the KeyInfoFormat child added next.
		signingFilter = es.getEntity(es.addEntity(e.getParentPK(), signingFilter));
		
		es.addEntity(signingFilter.getPK(), ki);
	
		Util.wireInAfter(es, e, signingFilter);
	}
	
	// XPath selecting the UsernameToken inside the Security header for the given actor
	private ESPK createWhatToSignXPath(EntityStore es, String actor) throws EntityStoreException {
		return Util.createXPath(es, "XPathSignGroup", "UsernameToken in Security Element with actor [" + actor + "]",
				"//wsse:Security"+ Util.getActorForXPath(actor) + "/wsse:UsernameToken",
				new String[] {"wsse", "soap"},
				new String[] {"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
				"http://schemas.xmlsoap.org/soap/envelope/"}
				);
	}
}
