/*
 * Applies one web service's stored operation list and policy choices to its WSDL document and
 * returns the serialized documents. Policies are read only when a SystemWSPolicies is supplied;
 * otherwise transform skips attaching them.
 */
package com.fenlefen.ws;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.wsdl.Service;
import com.fenlefen.wsdl.WSDLDocument;
import com.fenlefen.wsdl.WSDLDocumentTransformer;

import java.util.Map;

import javax.xml.namespace.QName;

public class TransformPipe
{
	private OperationList ol;
	private PolicyItems policies;
		
	public TransformPipe (EntityStore es, Entity ws, WSDLDocument doc, SystemWSPolicies pdec) throws EntityStoreException
	{
		ol = OperationList.fromStore (es, ws, doc);
		if (pdec != null)
			policies = PolicyItems.fromStore (pdec, es, ws);
	}
	
	public QName getServiceName ()
	{ return ol.serviceName; }

	public Map<String, byte[]> transform (WSDLDocument doc)
	{
		WSDLDocumentTransformer dt = new WSDLDocumentTransformer (doc, ol.operations);
		Service svc = doc.getWebService (ol.serviceName);
		dt.cleanupService (svc);
				
		if (policies != null)
			policies.applyRecipientPolicies (doc, svc);

		Map<String, byte[]> newdocs = dt.serializeDefinitionsWithFilter (this.policies);

		// Reset comes after serialization, which still needs the cached data; once transform
		// returns, the document no longer holds it.
		doc.reset (); // release all cached data

		return newdocs;
	}
}
