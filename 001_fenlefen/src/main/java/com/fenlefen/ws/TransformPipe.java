/*
 * Rewrites a WSDL document for one web service entity. On construction it reads the stored
 * operation selection and, if a policy source is given, the stored policies. transform then prunes
 * the service to those operations, attaches the policies and returns the serialized documents.
 */
package com.fenlefen.ws;

import com.fenlefen.client.manager.actions.services.SystemWSPolicies;
import com.fenlefen.client.manager.actions.services.WSDLDocumentTransformer;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.wsdl.Service;
import com.fenlefen.wsdl.WSDLDocument;

import java.util.Map;

import javax.xml.namespace.QName;

public class TransformPipe {
   private OperationList ol;
   private PolicyItems policies;

   public TransformPipe(EntityStore es, Entity ws, WSDLDocument doc, SystemWSPolicies pdec) throws EntityStoreException {
      ol = OperationList.fromStore(es, ws, doc);
      if (pdec != null)
         policies = PolicyItems.fromStore(pdec, es, ws);
   }

   public QName getServiceName() {
      return ol.serviceName;
   }

   public Map<String, byte[]> transform(WSDLDocument doc) {
      WSDLDocumentTransformer dt = new WSDLDocumentTransformer(doc, ol.operations);
      
      Service svc = doc.getWebService(ol.serviceName);
      dt.cleanupService(svc);

      if (policies != null)
         policies.applyRecipientPolicies(doc, svc);
      
      Map <String, byte[]> newdocs = dt.serializeDefinitionsWithFilter(policies);
      // The document is reset only after serialization has produced the returned map.
      doc.reset();
      return newdocs;
   }
}
