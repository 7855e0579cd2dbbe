/*
 * Carries a store's identifier, type, name, description and raw data as a JAXB-bound XML root
 * element, with the elements written in propOrder sequence. The no-argument constructor serves
 * JAXB, and the full constructor sets all five fields.
 */
package com.fenlefen.api.configuration.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"storeID", "storeType", "name", "description", "storeData"})
public class Store {
	
	public Store(){}
	
	public Store(String storeID, String storeType, String name, String description, byte[] storeData) {
		this.storeID = storeID;
		this.storeType = storeType;
		this.name = name;
		this.description = description;
		this.storeData = storeData;
	}
	@XmlElement
	private String storeID;

	public void setStoreID(String storeID){
		this.storeID = storeID;
	}
	
	public String getStoreID() {
		return this.storeID;
	}
	
	@XmlElement
	private String storeType;
	
	public void setStoreType(String storeType) {
		this.storeType = storeType;
	}
	
	public String getStoreType() {
		return this.storeType;
	}
	
	@XmlElement
	private String name;
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	@XmlElement
	private String description;
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	// JAXB writes a byte array as base64 text by default. The setter stores the caller's array
	// reference, and the getter returns that same reference.
	@XmlElement
	private byte[] storeData;
	
	public void setStoreData(byte[] storeData) {
		this.storeData = storeData;
	}
	
	public byte[] getStoreData() {
		return this.storeData;
	}
}
