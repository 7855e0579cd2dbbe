/*
 * Moves the signing settings of a SAML insertion filter into separate GenerateSignatureFilter
 * entities. migrate first clears a "Transmit Subject Cert" confirmation method. It then adds a
 * token and body signing filter when there is something to sign and a signature location, and a
 * holder-of-key signing filter when the method is "Holder of Key" with a certificate reference.
 * Each signing filter is stored under the insertion filter's parent, gets a KeyInfoFormat child,
 * and is wired in after the insertion filter by Util.wireInAfter.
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
 * Migrates the signing settings of a SamlInsertFilter, including Holder of Key subject confirmation,
 * into separate signature generation filters wired in after the insertion filter.
 */
public class SamlInsertFilterAddSigningMigrator extends AbstractEntityMigrator {

    public void migrate(EntityStore es, String passphrase, Entity e) throws EntityStoreException {

        
        Trace.info("SamlInsertFilterMigrator: Running for " + e.getStringValue("name"));
        
        // Read once and used for both checks. Clearing the field later does not change this local
        // value.
        String subjectConfirmationMethod = e.getStringValue("subjectConfirmationMethod");

        // Clear a "Transmit Subject Cert" confirmation method
        if (subjectConfirmationMethod != null && subjectConfirmationMethod.contains("Transmit Subject Cert")) {
            // The match is on a substring, so any method value that contains the phrase is cleared
            // to an empty string.
            e.setStringField("subjectConfirmationMethod", "");
        }
        
        int itemsToSign = e.getIntegerValue("itemsToSign");
        int sigLocation = e.getIntegerValue("sigLocation");
        
        // Only add signature if there's something to sign and the location for the signature is not to be unsigned
        if ((itemsToSign != 0) && (sigLocation != 0)) {
            addSignatureFilterForTokenBody(es, e);
        }
        
        ESPK subjectConfirmationCert = e.getReferenceValue("subjectConfirmationCert");
        if (subjectConfirmationMethod != null && 
                subjectConfirmationMethod.equals("Holder of Key") &&
                subjectConfirmationCert != EntityStore.ES_NULL_PK) {
            addSignatureFilterForHolderOfKey(es, e);
        }
       
        Trace.info("SamlInsertFilterMigrator: Completed for " + e.getStringValue("name"));

    }

    /**
     * Reads the insertion filter's fields again and builds a signing filter from them. itemsToSign
     * is a bit set and sigLocation picks between actor-based and enveloped placement.
     */
    private void addSignatureFilterForTokenBody(EntityStore es, Entity e) throws EntityStoreException {
            String actor = e.getStringValue("actor");
            int itemsToSign = e.getIntegerValue("itemsToSign");
            int sigLocation = e.getIntegerValue("sigLocation");
            int samlVersion = e.getIntegerValue("samlVersion");
            
            EntityType signingFilterType = es.getTypeForName("GenerateSignatureFilter");
            Entity signingFilter = EntityStoreDelegate.createDefaultedEntity(es, signingFilterType);
            signingFilter.setStringField("name", e.getStringValue("name") + "-GenerateTokenSignature");    
            signingFilter.setReferenceField("signingCert",  e.getReferenceValue("signingCert"));
            
            signingFilter.setStringField("specifyInclusiveNamespaces",  e.getStringValue("specifyInclusiveNamespaces"));
            signingFilter.setStringField("appendToRootOrSoapHeader", "0");
            
            // Bit 2 signs the body through element specifiers, bit 4 sets additionalItemsToSign to
            // 4, and bit 1 signs the assertion through an XPath. For example, itemsToSign 5 (1|4)
            // yields the assertion XPath and the additional items, but no body specifiers.
            if ((itemsToSign & 2) == 2) {
                Value[] toSignVals = Util.getSoftElementSpecifiersToSignBody(es);
                if (toSignVals.length > 0) 
                {
                    signingFilter.setField("wsuIdElementSpecification", toSignVals);
                }
            }
            if ((itemsToSign & 4) == 4) { 
                signingFilter.setIntegerField("additionalItemsToSign", 4);                  
            }
            if ((itemsToSign & 1) == 1) { 
                signingFilter.setReferenceField("wsuIdXPath", createWhatToSignXPath(es, samlVersion, actor));              
            }   
            
            // sigLocation 2 puts the signature in the Security header for the actor. Any other
            // non-zero value, which is all migrate lets through, makes an enveloped signature at
            // an XPath location in the assertion.
            if (sigLocation == 2) {
                signingFilter.setStringField("actor", actor);
            } else {
                // Enveloped signature at an explicit location inside the assertion
                signingFilter.setStringField("actor", "");
                signingFilter.setStringField("envelopedSignature", "1");
                signingFilter.setReferenceField("sigLocationXPath", createSignatureLocationXPath(es, samlVersion, actor));

                // samlVersion 20 means SAML 2.0 and gets location type 2; every other value is
                // treated as SAML 1.1 and gets 1.
                if (samlVersion == 20) {
                    signingFilter.setIntegerField("sigLocationType", 2);
                } else {
                    signingFilter.setIntegerField("sigLocationType", 1);
                }
            }
            
            Entity ki = EntityStoreDelegate.createDefaultedEntity(es, "KeyInfoFormat");
            ki.setIntegerField("certLocation", 4); // end cert
            ki.setIntegerField("strType", 1); // str  
            
            // commit
            signingFilter = es.getEntity(es.addEntity(e.getParentPK(), signingFilter)); 
            es.addEntity(signingFilter.getPK(), ki);
            Util.wireInAfter(es, e, signingFilter);       
    }
    
    /**
     * Builds a signature that takes its key from the message attribute "certificate". It signs
     * what the subjectConfirmationXPath reference selects and uses the enveloped setting from
     * subjectConfirmationEnvSig.
     */
    private void addSignatureFilterForHolderOfKey(EntityStore es, Entity e) throws EntityStoreException {
       
        EntityType signingFilterType = es.getTypeForName("GenerateSignatureFilter");
        Entity signingFilter = EntityStoreDelegate.createDefaultedEntity(es, signingFilterType);
        signingFilter.setStringField("name", e.getStringValue("name") + "-GenerateHolderOfKeySignature");   
        signingFilter.setStringField("signingKeyType", "keyInMessageAttribute");
        signingFilter.setStringField("signingCertAttribute", "certificate");
        signingFilter.setStringField("specifyInclusiveNamespaces", e.getStringValue("specifyInclusiveNamespaces"));
        signingFilter.setStringField("appendToRootOrSoapHeader", "0");
        signingFilter.setStringField("envelopedSignature", e.getStringValue("subjectConfirmationEnvSig"));
        signingFilter.setReferenceField("xpathPredicateWhatSign", e.getReferenceValue("subjectConfirmationXPath"));

        // Only bit 4 is carried over, as additionalItemsToSign 4; other bits of this field are
        // ignored.
        int subjectConfirmationAdditionalItemsToSign = e.getIntegerValue("subjectConfirmationAdditionalItemsToSign");
        if ((subjectConfirmationAdditionalItemsToSign & 4) == 4) {
            signingFilter.setIntegerField("additionalItemsToSign", 4);                  
        }
        
        // Signing filter actor matches that of the SAML Insert Filter
        signingFilter.setStringField("actor", e.getStringValue("actor"));
        
        Entity ki = EntityStoreDelegate.createDefaultedEntity(es,  "KeyInfoFormat");
        ki.setIntegerField("certLocation", 4); // end cert
        ki.setIntegerField("strType", 1); // str  
        // The key info refers to the SAML assertion by its assertion ID value type, unlike the
        // token and body filter's key info.
        ki.setStringField("valueType","http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.0#SAMLAssertionID");

        // Stored and read back before the child is added and the filter is wired in, for the same
        // reason as in the token and body method.
        signingFilter = es.getEntity(es.addEntity(e.getParentPK(), signingFilter)); 
        es.addEntity(signingFilter.getPK(), ki);
        Util.wireInAfter(es, e, signingFilter);
    }
    
    /**
     * For SAML 2.0 (samlVersion 20), the location is the assertion's Subject; the description says
     * the signature goes before it. Any other version builds the SAML 1.1 XPath that selects the
     * Assertion itself, described as an append.
     */
    private ESPK createSignatureLocationXPath(EntityStore es, int samlVersion, String actor) throws EntityStoreException {
        
       if (samlVersion == 20) {
           return Util.createXPath(es, "XPathSignatureInsertionLocationGroup", "SAML Subject (Before) (SAML 2.0) in Security Element with actor [" + actor + "]",
               "//wsse:Security" + Util.getActorForXPath(actor) + "/saml:Assertion/saml:Subject", 
               new String[] { "saml", "wsse", "soap" },
               new String[] { "urn:oasis:names:tc:SAML:2.0:assertion",
                               "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                               "http://schemas.xmlsoap.org/soap/envelope/"
               });  
       }
       
       // SAML 1.1
       return Util.createXPath(es,  "XPathSignatureInsertionLocationGroup", "SAML Assertion (Append) (SAML 1.1) in Security Element with actor [" + actor + "]",
               "//wsse:Security" + Util.getActorForXPath(actor) + "/saml:Assertion", 
               new String[] {"saml", "wsse", "soap" },
               new String[] { "urn:oasis:names:tc:SAML:1.0:assertion",
                               "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                               "http://schemas.xmlsoap.org/soap/envelope/"
               });            
    }
    
    /**
     * Both branches select the same wsse:Security/saml:Assertion path. They differ only in the
     * namespace bound to the saml prefix (2.0 versus 1.0) and in the description.
     */
    private ESPK createWhatToSignXPath(EntityStore es, int samlVersion, String actor) 
        throws EntityStoreException {
        
        if (samlVersion == 20) {
            return Util.createXPath(es, "XPathSignGroup", "SAML 2.0 Assertion in Security Element with actor [" + actor + "]",
                    "//wsse:Security" + Util.getActorForXPath(actor) + "/saml:Assertion", 
                    new String[] {"saml", "wsse", "soap"},
                    new String[] { "urn:oasis:names:tc:SAML:2.0:assertion", 
                                    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                                    "http://schemas.xmlsoap.org/soap/envelope/"});
        }
        // SAML 1.1
        return Util.createXPath(es, "XPathSignGroup", "SAML 1.1 Assertion in Security Element with actor [" + actor + "]",
                "//wsse:Security" + Util.getActorForXPath(actor) + "/saml:Assertion", 
                new String[] {"saml", "wsse", "soap"},
                new String[] { "urn:oasis:names:tc:SAML:1.0:assertion",
                                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                                "http://schemas.xmlsoap.org/soap/envelope/"});
    }
}
