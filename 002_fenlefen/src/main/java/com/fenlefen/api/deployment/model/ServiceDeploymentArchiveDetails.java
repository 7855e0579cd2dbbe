/*
 * Presents one archive deployed to a service: the archive's three property maps plus who deployed
 * it, when, and with what status, as LocalDeployments.listServiceDeploymentArchiveDetails
 * assembles it. The constructor and the map setters copy incoming maps into TreeMaps ordered by
 * ManifestEntryComparator. The properties therefore keep that order when serialized, and later
 * changes to the source maps don't show through. Fields are bound directly (FIELD access) in the
 * listed element order.
 */
package com.fenlefen.api.deployment.model;

import com.fenlefen.api.deployment.model.ServiceDeploymentDetails.Status;
import com.fenlefen.archive.manifest.ManifestEntryComparator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Map;
import java.util.TreeMap;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "rootProperties", "policyProperties",  "environmentProperties", "user", "deploymentTimestamp", "status"})
public class ServiceDeploymentArchiveDetails 
{
	@XmlElement
	private Map<String, String> rootProperties;
	@XmlElement
	private Map<String, String> policyProperties;
	@XmlElement
	private Map<String, String> environmentProperties;
	@XmlElement
	private String user;
	@XmlElement
	private long deploymentTimestamp;
	@XmlElement
	private Status status;
	
	// Each map argument must be non-null, since putAll on null throws NullPointerException; the
	// timestamp argument becomes deploymentTimestamp.
	public ServiceDeploymentArchiveDetails(Map<String, String> rootProperties, Map<String, String> policyProperties, Map<String, String> environmentProperties, 
			String user, long timestamp, Status status) 
	{
		this.rootProperties = new TreeMap<String, String>(new ManifestEntryComparator());
		this.rootProperties.putAll(rootProperties);
		
		this.policyProperties = new TreeMap<String, String>(new ManifestEntryComparator());
		this.policyProperties.putAll(policyProperties);
				
		this.environmentProperties = new TreeMap<String, String>(new ManifestEntryComparator());
		this.environmentProperties.putAll(environmentProperties);
			
		this.user = user;
		this.deploymentTimestamp = timestamp;
		this.status = status;
	}
	
	// Leaves all maps null until the setters or a deserializer fill them.
	public ServiceDeploymentArchiveDetails() 
	{
	}

	/**
	 * @return the rootProperties
	 */
	public Map<String, String> getRootProperties() {
		return rootProperties;
	}

	/**
	 * @param properties the rootProperties to set
	 */
	public void setRootProperties(Map<String, String> properties) 
	{
		// A fresh sorted map on each call replaces the earlier contents rather than merging with
		// them, and a null argument throws at putAll.
		rootProperties = new TreeMap<String, String>(new ManifestEntryComparator());
		this.rootProperties.putAll(properties);
	}

	/**
	 * @return the policyProperties
	 */
	public Map<String, String> getPolicyProperties() {
		return policyProperties;
	}

	/**
	 * @param properties the policyProperties to set
	 */
	public void setPolicyProperties(Map<String, String> properties) 
	{
		// Same replace-and-sort copy as setRootProperties.
		policyProperties = new TreeMap<String, String>(new ManifestEntryComparator());
		policyProperties.putAll(properties);
	}

	/**
	 * @return the environmentProperties
	 */
	public Map<String, String> getEnvironmentProperties() {
		return environmentProperties;
	}

	/**
	 * @param properties the environmentProperties to set
	 */
	public void setEnvironmentProperties(Map<String, String> properties) 
	{
		// Same replace-and-sort copy as setRootProperties.
		environmentProperties = new TreeMap<String, String>(new ManifestEntryComparator());
		environmentProperties.putAll(properties);
	}

	public String getUser()
	{
		return user;
	}
	
	public void setUser(String user)
	{
		this.user = user;
	}
	
	public long getDeploymentTimestamp() {
		return deploymentTimestamp;
	}

	public void setDeploymentTimestamp(long timestamp) {
		this.deploymentTimestamp = timestamp;
	}

	public Status getStatus()
	{
		return status;
	}
	
	public void setStatus(Status status)
	{
		this.status = status;
	}
}
