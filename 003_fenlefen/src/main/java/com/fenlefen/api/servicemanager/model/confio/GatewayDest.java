/*
 * Gateway entry that also carries a POST link to the /deploy endpoint for its own group and
 * gateway ids; it serializes id, name and that link in that order.
 */
package com.fenlefen.api.servicemanager.model.confio;

import com.fenlefen.api.servicemanager.model.ServiceManagerURI;
import com.fenlefen.api.servicemanager.model.UTF8Codec;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"id", "name", "deployWorkspaceURI"})
public class GatewayDest extends Gateway {

    @XmlElement
    ServiceManagerURI deployWorkspaceURI;

    public GatewayDest(String id, String name, String groupID, String groupName){
        // Only the group name is passed up; groupID is used just in the link.
        super(id, name, groupName);
        // Both ids go through UTF8Codec before being placed in the query string.
        String restURI = "/deploy?groupID=" + UTF8Codec.encode(groupID) + "&gatewayID=" + UTF8Codec.encode(id);
        this.deployWorkspaceURI = new ServiceManagerURI("deployWorkspaceURI", restURI, "POST");
    }

}
