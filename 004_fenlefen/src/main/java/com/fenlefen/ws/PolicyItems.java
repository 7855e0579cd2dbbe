/*
 * Holds the endpoint, input and output WS-Policies chosen for one web service, reads and writes
 * their IDs on the service entity, and attaches them to the service's SOAP ports in a WSDL
 * document. IDs are resolved through SystemWSPolicies, so a null or unknown ID becomes a null
 * field.
 */
package com.fenlefen.ws;

import com.sun.xml.ws.policy.Policy;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.wsdl.Service;
import com.fenlefen.wsdl.WSDLDocument;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.wsdl.Port;

public class PolicyItems
{
	public final Policy endpointPolicy;
	public final Policy inputPolicy, outputPolicy;
	
	public PolicyItems (Policy endpointPolicy, Policy inputPolicy, Policy outputPolicy)
	{
		this.endpointPolicy = endpointPolicy;
		this.inputPolicy = inputPolicy;
		this.outputPolicy = outputPolicy;
	}
	
	public static PolicyItems fromStore (SystemWSPolicies dec, EntityStore es, Entity ws)
	{
		String ep = ws.getStringValue ("endpointPolicyID");
		String ip = ws.getStringValue ("inputPolicyID");
		String op = ws.getStringValue ("outputPolicyID");
		
		return new PolicyItems (
			dec.getEndpointPolicy (ep),
			dec.getMessagePolicy (ip),
			dec.getMessagePolicy (op)
		);
	}

	/**
	 * A null policy makes its getId call throw and the empty catch leaves its ID out; the set also
	 * merges an ID shared by input and output into one entry.
	 */
	public Set<String> getPolicyIDs ()
	{
		Set<String> ids = new HashSet<String> ();
		
		try
		{
			ids.add (endpointPolicy.getId ());
		} catch (Throwable e) {}
                
	        try
        	{       
                	ids.add (inputPolicy.getId ());
	        } catch (Throwable e) {}

                try
                {
                        ids.add (outputPolicy.getId ());
                } catch (Throwable e) {}

		return ids;
	}

	public void toStore (EntityStore es, Entity ws) throws EntityStoreException
	{
		// Absent policies are stored as null IDs, which fromStore turns back into null policies.
		ws.setStringField ("endpointPolicyID", this.endpointPolicy == null ? null : this.endpointPolicy.getId ());
		ws.setStringField ("inputPolicyID", this.inputPolicy == null ? null : this.inputPolicy.getId ());		
		ws.setStringField ("outputPolicyID", this.outputPolicy == null ? null : this.outputPolicy.getId ());
		
		es.updateEntity (ws);
	}
	
	public void applyRecipientPolicies (WSDLDocument doc, Service s)
	{
		// Without an endpoint policy nothing is attached, not even the input or output policies.
		if (endpointPolicy != null)
		{
			List<Port> ports = s.getSoapPorts ();
			
			doc.attachPolicy (ports, endpointPolicy, "endpoint");
			
			// Equal input and output policies are attached once under in_out instead of twice.
			if ((inputPolicy != null) && inputPolicy.equals (outputPolicy))
				doc.attachPolicy (ports, inputPolicy, "in_out");
			else
			{
				if (inputPolicy != null) doc.attachPolicy (ports, inputPolicy, "input");
				if (outputPolicy != null) doc.attachPolicy (ports, outputPolicy, "output");
			}
		}
	}
}
