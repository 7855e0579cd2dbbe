/*
 * Holds the three property maps and a creation time recorded for one deployment archive. Its
 * annotations serialize the elements in the fixed order rootProperties, policyProperties,
 * environmentProperties, timestamp. LocalDeployments builds an instance when an archive is added
 * and later reads it back to assemble ServiceDeploymentArchiveDetails.
 */
package com.fenlefen.api.deployment.model;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Map;

@XmlRootElement
@XmlType(propOrder = { "rootProperties", "policyProperties",  "environmentProperties", "timestamp" })
public class LocalDeploymentArchiveDetails 
{
	@XmlElement
	private Map<String, String> rootProperties;
	@XmlElement
	private Map<String, String> policyProperties;
	@XmlElement
	private Map<String, String> environmentProperties;
	@XmlElement
	private long timestamp;
	
	// The no-argument constructor lets a serializer create an empty instance and fill the fields
	// afterwards, so all maps start as null.
	public LocalDeploymentArchiveDetails()
	{
	}
	
	// Stores the given map references as they are, without copying, so later changes to those maps
	// show through this object. The timestamp keeps whatever unit the caller passes;
	// LocalDeployments passes System.currentTimeMillis().
	public LocalDeploymentArchiveDetails(Map<String, String> rootProperties, Map<String, String> policyProperties, Map<String, String> environmentProperties, long timestamp)
	{
		this.rootProperties = rootProperties;
		this.policyProperties = policyProperties;
		this.environmentProperties = environmentProperties;
		this.timestamp = timestamp;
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
	public void setRootProperties(Map<String, String> properties) {
		this.rootProperties = properties;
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
	public void setPolicyProperties(Map<String, String> properties) {
		this.policyProperties = properties;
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
	public void setEnvironmentProperties(Map<String, String> properties) {
		this.environmentProperties = properties;
	}

	/**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	

}
