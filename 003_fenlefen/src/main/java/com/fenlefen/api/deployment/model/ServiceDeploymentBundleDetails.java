/*
 * Holds one deployment entry for a service, as LocalDeployments.listServiceDeploymentBundleDetails
 * builds it: bundle properties, user, timestamp and status, laid out for XML in the order given in
 * propOrder. The full constructor and both property setters copy the properties into a TreeMap
 * ordered by ManifestEntryComparator. That puts Manifest-Version and the bundle's default and
 * read-only properties first, in a fixed order, with other keys after them in string order.
 */
package com.fenlefen.api.deployment.model;

import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"properties", "user", "deploymentTimestamp", "status"})
public class ServiceDeploymentBundleDetails {

    @XmlElement
    private Map<String, String> properties;
    @XmlElement
    private String user;
    @XmlElement
    private long deploymentTimestamp;
    @XmlElement
    private ServiceDeploymentDetails.Status status;

    public ServiceDeploymentBundleDetails(Map<String, String> properties, String user, long timestamp, ServiceDeploymentDetails.Status status){
    	
        this.properties = new TreeMap<String, String>(new ManifestEntryComparator());
        // putAll copies the entries, so later changes to the caller's map do not show here.
        this.properties.putAll(properties);
        this.user = user;
        this.deploymentTimestamp = timestamp;
        this.status = status;
        
    }
    
    // Leaves properties null and the timestamp at 0 until setters run; JAXB needs a no-argument
    // constructor.
    public ServiceDeploymentBundleDetails(){
    	
    	
    	
    }
    
    public Map<String, String> getProperties() {
    	
        return properties;
        
    }
    
    public void setProperties(Map<String, String> props) {
    	
    	properties = new TreeMap<String, String>(new ManifestEntryComparator());
    	properties.putAll(props);
    	
    }    
    
    public void setDeploymentBundleDetails(Map<String, String> properties){
    	
        this.properties = new TreeMap<String, String>(new ManifestEntryComparator());
        this.properties.putAll(properties);
        
    }
    
    public String getUser() {
    	
        return user;
        
    }
    
    public void setUser(String user){
    	
    	this.user = user;
    	
    }
    
    public long getDeploymentTimestamp() {
    	
        return deploymentTimestamp;
        
    }
    
    public void setDeploymentTimestamp(long timestamp){
    	
    	this.deploymentTimestamp = timestamp;
    	
    }
    
    public ServiceDeploymentDetails.Status getStatus(){
    	
        return status;
        
    }
    
    public void setStatus(ServiceDeploymentDetails.Status status) {
    	
        this.status = status;
        
    }
    
}
