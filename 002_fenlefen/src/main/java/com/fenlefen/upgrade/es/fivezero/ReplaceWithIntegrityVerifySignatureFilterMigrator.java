/*
 * Replaces a signature-verifying filter entity with a new IntegrityVerifySignatureFilter that
 * takes over its settings. migrate copies the shared fields and then adds settings that depend on
 * the source type's name. It stores the new filter under the same parent and lets
 * Util.wireInReplace put it in the old filter's place. The private helpers each build an XPath
 * entity through Util.createXPath, in a named group, with parallel arrays of prefixes and
 * namespace URIs.
 */
package com.fenlefen.upgrade.es.fivezero;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.Value;

public class ReplaceWithIntegrityVerifySignatureFilterMigrator extends AbstractEntityMigrator {

    public void migrate(EntityStore es, String passphrase, Entity e) throws EntityStoreException {
        
        EntityType verifyFilterType = es.getTypeForName("IntegrityVerifySignatureFilter");
        // Starting from a defaulted entity gives every field not copied below the type's default
        // value.
        Entity verifyFilter = EntityStoreDelegate.createDefaultedEntity(es, verifyFilterType);
        // The suffix keeps the new filter's name apart from the source filter's name under the
        // same parent.
        verifyFilter.setStringField("name", e.getStringValue("name") + "-UpgradedWithGenericVerifyFilter");
        verifyFilter.setStringField("actor", e.getStringValue("actor"));
        verifyFilter.setStringField("allAttachmentsSigned", e.getStringValue("allAttachmentsSigned"));
        verifyFilter.setReferenceField("verifyingCert",  e.getReferenceValue("verifyingCert"));
        verifyFilter.setReferenceField("keyLocation",  e.getReferenceValue("keyLocation"));
        verifyFilter.setIntegerField("sigPosition",  e.getIntegerValue("sigPosition"));
        
        // sigLocation and signedContent are not supported by all generic and message specific
        // filters - so use a try/catch
        try {
            // If either field does not exist on the source type, the IllegalArgumentException is
            // swallowed. A failure on sigLocation also skips signedContent, which is the next
            // statement.
            verifyFilter.setReferenceField("sigLocation",  e.getReferenceValue("sigLocation"));
            verifyFilter.setReferenceField("signedContent",  e.getReferenceValue("signedContent"));
        } catch (IllegalArgumentException e1) {
            
        }
        // Type checks compare the type's string form with exact names; a type that matches none of
        // these names keeps only the copied fields.
        if (e.getType().toString().equals("AuthnVerifySignatureFilter"))
        {
            verifyFilter.setStringField("verifyForAuthentication", "1");
        }
        if (e.getType().toString().equals("WsVerifySignatureFilter"))
        {               
            // WS filters always look for the signature in the Security element, replacing any
            // sigLocation copied above.
            verifyFilter.setReferenceField("sigLocation",  createWhatSignatureLocationInSecurityXPath(es));
                        
            // signedContentType 0 adds nothing, 1 adds the UsernameToken XPath, and 2 adds that
            // XPath plus the body element specifiers. The specifiers are added only if the array
            // is non-empty.
            int signedContentType = e.getIntegerValue("signedContentType");
            if (signedContentType != 0)
            {
                verifyFilter.setReferenceField("signedContent",  createWhatMustBeSignedUsernameTokenXPath(es, e.getStringValue("actor")));
            }
            if (signedContentType == 2)
            {
                Value[] mustBeSignedVals = Util.getSoftElementSpecifiersToSignBody(es);
                if (mustBeSignedVals.length > 0)
                {
                    verifyFilter.setField("signedContentElementSpecifier", mustBeSignedVals);
                }
            }
        }
        if (e.getType().toString().equals("SamlAuthNVerifySignatureFilter") ||
            e.getType().toString().equals("SamlAuthZVerifySignatureFilter"))
        {
            // sigType 1 places the signature inside the assertion and 2 in the Security element.
            // Any other value keeps the sigLocation copied or defaulted earlier.
            int sigType = e.getIntegerValue("sigType");
            
            if (sigType == 1)
            {   
                verifyFilter.setReferenceField("sigLocation",  createWhatSignatureLocationInAssertionXPath(es));
            }
            else if (sigType == 2)
            {              
                verifyFilter.setReferenceField("sigLocation",  createWhatSignatureLocationInSecurityXPath(es));
            }
            
            // The same 0/1/2 scheme as the WS branch, but the signed content is the SAML
            // assertion, not a UsernameToken.
            int signedContentType = e.getIntegerValue("signedContentType");
            if (signedContentType != 0)
            {  
                verifyFilter.setReferenceField("signedContent",  createWhatMustBeSignedAssertionXPath(es));
            }
            if (signedContentType == 2)
            {
                Value[] mustBeSignedVals = Util.getSoftElementSpecifiersToSignBody(es);
                if (mustBeSignedVals.length > 0)
                {
                    verifyFilter.setField("signedContentElementSpecifier", mustBeSignedVals);
                }
            }     
        }
        if (e.getType().toString().equals("SamlPdpResponseVerifySignatureFilter")) {
            verifyFilter.setStringField("sourceAttribute", "samlpdp.response.doc");
        }
        
        // The entity is read back after adding it, so that the object passed to wireInReplace
        // carries its store key.
        verifyFilter = es.getEntity(es.addEntity(e.getParentPK(), verifyFilter));  
        Util.wireInReplace(es, e, verifyFilter);
    }
    
    /**
     * The actor is built into both the XPath predicate, through Util.getActorForXPath, and the
     * description. The prefix and URI arrays pair up by index.
     */
    private ESPK createWhatMustBeSignedUsernameTokenXPath(EntityStore es, String actor) throws EntityStoreException {
           
        return (Util.createXPath(es, "XPathSignGroup", "UsernameToken in Security Element with actor [" + actor + "]", 
                "//wsse:Security" + Util.getActorForXPath(actor) + "/wsse:UsernameToken", 
                        new String[] { "wsse", "soap"},
                        new String[] { "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                                       "http://schemas.xmlsoap.org/soap/envelope/"
                        } ));
    }
    
    /**
     * One union expression covers SAML 1.1 and 2.0 assertions in the Security header.
     */
    private ESPK createWhatMustBeSignedAssertionXPath(EntityStore es) throws EntityStoreException {
        
        return (Util.createXPath(es, "XPathSignGroup", "Assertion in Security Element",
                "//wsse:Security/saml11:Assertion | //wsse:Security/saml20:Assertion",
                new String[] { "saml11", "saml20", "wsse" },
                new String[] { "urn:oasis:names:tc:SAML:1.0:assertion", 
                                "urn:oasis:names:tc:SAML:2.0:assertion",
                                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"} ));
    }


    /**
     * Finds a signature inside a SAML 1.1 or 2.0 assertion carried in the Security header.
     */
    private ESPK createWhatSignatureLocationInAssertionXPath(EntityStore es) throws EntityStoreException {
        
        return (Util.createXPath(es, "XPathSignatureLocationGroup", "Signature in Assertion in Security Element",
                "//wsse:Security/saml11:Assertion/dsig:Signature | //wsse:Security/saml20:Assertion/dsig:Signature",
               new String[] { "saml11", "saml20", "wsse", "dsig" },
               new String[] { "urn:oasis:names:tc:SAML:1.0:assertion", 
                              "urn:oasis:names:tc:SAML:2.0:assertion",
                              "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                              "http://www.w3.org/2000/09/xmldsig#"} ));
    }


    /**
     * Finds a signature placed directly in the Security header.
     */
    private ESPK createWhatSignatureLocationInSecurityXPath(EntityStore es) throws EntityStoreException {
       
        return (Util.createXPath(es,  "XPathSignatureLocationGroup", "Signature in Security Element",
                "//wsse:Security/dsig:Signature",
                new String[] { "wsse", "dsig" },
                new String[] { "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                                "http://www.w3.org/2000/09/xmldsig#"} ));
    }

}
