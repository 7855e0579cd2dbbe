/*
 * Holds the endpoint, input and output WS-Policies chosen for a web service. It loads and stores
 * them as policy ID fields on the service entity, and attaches them to the SOAP ports of a WSDL
 * service.
 */
package com.fenlefen.ws;

import com.sun.xml.ws.policy.Policy;
import com.fenlefen.client.manager.actions.services.SystemWSPolicies;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.wsdl.Service;
import com.fenlefen.wsdl.WSDLDocument;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.wsdl.Port;

public class PolicyItems {
   public final Policy endpointPolicy, inputPolicy, outputPolicy;
   
   public PolicyItems(Policy ep, Policy ip, Policy op) {
      endpointPolicy = ep;
      inputPolicy = ip;
      outputPolicy = op;
   }
   
   /**
    * The endpoint ID resolves through getEndpointPolicy, and both message IDs resolve through
    * getMessagePolicy.
    */
   public static PolicyItems fromStore(SystemWSPolicies dec, EntityStore es, Entity ws) {
      String ep = ws.getStringValue("endpointPolicyID");
      String ip = ws.getStringValue("inputPolicyID");
      String op = ws.getStringValue("outputPolicyID");      
      return new PolicyItems(
            dec.getEndpointPolicy(ep), dec.getMessagePolicy(ip), dec.getMessagePolicy(op)
      );
   }
   
   /**
    * Each call is guarded, so a missing policy is skipped. The set folds identical IDs, so a
    * policy shared by input and output yields one entry.
    */
   public Set<String> getPolicyIDs() {
      Set<String> ids = new HashSet<>();
      try {
         ids.add(endpointPolicy.getId());
      } catch (Throwable npe) { }
      try {
         ids.add(inputPolicy.getId());
      } catch (Throwable npe) { }
      try {
         ids.add(outputPolicy.getId());
      } catch (Throwable npe) { }
      return ids;
   }

   public void toStore(EntityStore es, Entity ws) throws EntityStoreException {
      // An absent policy writes null into its field, so the record mirrors these three values.
      ws.setStringField("endpointPolicyID", (endpointPolicy == null) ? null : endpointPolicy.getId());
      ws.setStringField("inputPolicyID", (inputPolicy == null) ? null : inputPolicy.getId());
      ws.setStringField("outputPolicyID", (outputPolicy == null) ? null : outputPolicy.getId());
      es.updateEntity(ws);
   }

   public void applyRecipientPolicies(WSDLDocument doc, Service s) {
      // Without an endpoint policy nothing is attached, even if message policies are set.
      if (endpointPolicy != null) {
         List<Port> ports = s.getSoapPorts();
         doc.attachPolicy(ports, endpointPolicy, "endpoint");
         // An input policy equal to the output policy is attached once, as in_out, rather than
         // twice.
         if (inputPolicy != null && inputPolicy.equals(outputPolicy))
            doc.attachPolicy(ports, inputPolicy, "in_out");
         else {
            if (inputPolicy != null)
               doc.attachPolicy(ports, inputPolicy, "input");
            if (outputPolicy != null)
               doc.attachPolicy(ports, outputPolicy, "output");
         }
      }
   }
}
