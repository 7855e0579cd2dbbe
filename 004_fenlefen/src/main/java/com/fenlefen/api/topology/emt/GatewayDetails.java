/*
 * Carries one gateway's group, instance ID, host address, management port, product version and
 * image between callers and EmtTopology. Registration turns these fields into a host, group and
 * service in the topology, and getGatewayDetails rebuilds an instance from the stored topology.
 * Deregistration and pings use the instance ID, group name and host address.
 */
package com.fenlefen.api.topology.emt;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlType;

/**
 * The propOrder entries reuse EmtTopology's constants, so XML elements come out as groupName,
 * instanceID, hostAddress, hostPort, productVersion, image; these names must match the bean
 * property names here.
 */
@XmlType(
        propOrder = {EmtTopology.GROUPNAME, EmtTopology.INSTANCEID, EmtTopology.HOSTADDRESS, EmtTopology.HOSTPORT, EmtTopology.PRODUCT_VERSION, EmtTopology.IMAGE }
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GatewayDetails {
    private String groupName;
    private String instanceID;
    private String hostAddress;
    // This is a primitive, so an absent value reads as 0; EmtTopology copies it into the service's
    // management port.
    private int hostPort;
    private String productVersion;
    private String image;

    public String getGroupName() {
        return groupName;
    }
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    // EmtTopology uses this value as the service name, the service ID and the gateway registry
    // key, so it must be unique across the topology.
    public String getInstanceID() {
        return instanceID;
    }

    public void setInstanceID(String instanceID) {
        this.instanceID = instanceID;
    }

    // EmtTopology stores this as the host name; registering with an address that already names a
    // host first removes that host's services.
    public String getHostAddress() {
        return hostAddress;
    }
    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public int getHostPort() {
        return hostPort;
    }
    public void setHostPort(int hostPort) {
        this.hostPort = hostPort;
    }

    public String getProductVersion() {
        return productVersion;
    }
    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getImage() {
        return image;
    }
    public void setImage(String image) {
        this.image = image;
    }

    @Override
    public String toString() {
        return "{instanceID=" + instanceID + ", groupName=" + groupName + ", hostAddress=" + hostAddress + ", hostPort=" + hostPort + ", productVersion=" + productVersion + ", image=" + image + "}";
    }
    // All six fields are mixed with the multiplier 31, and null fields add 0, so equal objects get
    // equal hashes.
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((groupName == null) ? 0 : groupName.hashCode());
        result = prime * result + ((hostAddress == null) ? 0 : hostAddress.hashCode());
        result = prime * result + hostPort;
        result = prime * result + ((image == null) ? 0 : image.hashCode());
        result = prime * result + ((instanceID == null) ? 0 : instanceID.hashCode());
        result = prime * result + ((productVersion == null) ? 0 : productVersion.hashCode());
        return result;
    }
    // Every field must match, and two nulls count as equal; the getClass check means a subclass
    // instance never equals a GatewayDetails.
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GatewayDetails other = (GatewayDetails) obj;
        if (groupName == null) {
            if (other.groupName != null)
                return false;
        } else if (!groupName.equals(other.groupName))
            return false;
        if (hostAddress == null) {
            if (other.hostAddress != null)
                return false;
        } else if (!hostAddress.equals(other.hostAddress))
            return false;
        if (hostPort != other.hostPort)
            return false;
        if (image == null) {
            if (other.image != null)
                return false;
        } else if (!image.equals(other.image))
            return false;
        if (instanceID == null) {
            if (other.instanceID != null)
                return false;
        } else if (!instanceID.equals(other.instanceID))
            return false;
        if (productVersion == null) {
            if (other.productVersion != null)
                return false;
        } else if (!productVersion.equals(other.productVersion))
            return false;
        return true;
    }


}
