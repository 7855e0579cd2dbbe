/*
 * Holds the details one gateway instance reports (group, instance ID, host address and port,
 * product version, image, parent host ID and CPU cores, licensed features) plus a running
 * transaction count, as a bean bound for both XML and JSON. Most fields are plain get/set pairs.
 * Only the transaction count is guarded: every method that touches it is synchronized on the
 * instance, so counting from one thread and reading-and-resetting from another do not interleave.
 */
package com.fenlefen.api.topology.emt;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

/**
 * propOrder fixes the XML element order, so any property added or renamed must be listed here too;
 * ignoreUnknown lets JSON carrying extra fields deserialize instead of failing.
 */
@XmlType(propOrder = {"groupName", "instanceID", "hostAddress", "hostPort", "productVersion", "image", "parentHostID", "parentCpuCores", "licensedFeatures", "transactions"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class GatewayDetails {

    private String groupName;
    private String instanceID;
    private String hostAddress;
    private int hostPort;
    private String productVersion;
    private String image;
    private String parentHostID;
    private int parentCpuCores;
    private List<String> licensedFeatures;
    // Read and written only under the instance lock, through the synchronized methods below,
    // including from toString.
    private long transactions;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getInstanceID() {
        return instanceID;
    }

    public void setInstanceID(String instanceID) {
        this.instanceID = instanceID;
    }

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

    public void setProductVersion(String version) {
        this.productVersion = version;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getParentHostID() {
        return parentHostID;
    }

    public void setParentHostID(String parentHostID) {
        this.parentHostID = parentHostID;
    }

    public int getParentCpuCores() {
        return parentCpuCores;
    }

    public void setParentCpuCores(int parentCpuCores) {
        this.parentCpuCores = parentCpuCores;
    }

    public List<String> getLicensedFeatures() {
        return licensedFeatures;
    }

    public void setLicensedFeatures(List<String> licensedFeatures) {
        this.licensedFeatures = licensedFeatures;
    }

    public synchronized long getTransactions() {
        return transactions;
    }

    public synchronized void setTransactions(long transactions) {
        this.transactions = transactions;
    }

    // Adds under the lock, so concurrent callers never lose an update; for example, a count of 5
    // followed by increments of 3 and 2 from two threads always ends at 10.
    public synchronized void incrementTransactions(final long increment) {
        this.transactions += increment;
    }

    // The read and the reset happen in one lock hold, so an increment cannot land between them and
    // be dropped; with the count at 8 this returns 8 and leaves 0.
    public synchronized long getAndClearTransactions() {
        final long txns = this.transactions;
        this.transactions = 0;
        return txns;
    }

    // Reads transactions through the synchronized getter so the printed count is taken under the
    // lock; the other fields are appended directly.
    @Override
    public String toString() {
        return new StringBuffer("{")
                .append("instanceID=").append(this.instanceID)
                .append(", groupName=").append(this.groupName)
                .append(", hostAddress=").append(this.hostAddress)
                .append(", hostPort=").append(this.hostPort)
                .append(", productVersion=").append(this.productVersion)
                .append(", image=").append(this.image)
                .append(", parentHostID=").append(this.parentHostID)
                .append(", parentCpuCores=").append(this.parentCpuCores)
                .append(", licensedFeatures=").append(this.licensedFeatures)
                .append(", transactions=").append(this.getTransactions())
                .append("}").toString();
    }
}
