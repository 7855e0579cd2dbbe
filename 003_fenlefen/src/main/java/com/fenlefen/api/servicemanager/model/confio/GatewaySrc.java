/*
 * Gateway entry that also carries a POST link to the /workspace endpoint for its own group and
 * gateway ids; it serializes id, name and that link in that order.
 */
package com.fenlefen.api.servicemanager.model.confio;

import com.fenlefen.api.servicemanager.model.ServiceManagerURI;
import com.fenlefen.api.servicemanager.model.UTF8Codec;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"id", "name", "seedWorkspaceURI"})
public class GatewaySrc extends Gateway {

    @XmlElement
    ServiceManagerURI seedWorkspaceURI;
	
    public GatewaySrc(String id, String name, String groupID, String groupName){
        super(id, name, groupName);
        // The query ends with passphrase= and no value, and both ids go through UTF8Codec first.
        String restURI = "/workspace?groupID=" + UTF8Codec.encode(groupID) + "&gatewayID=" + UTF8Codec.encode(id) + "&passphrase=";
        this.seedWorkspaceURI = new ServiceManagerURI("seedWorkspaceURI", restURI, "POST");
    }

}
