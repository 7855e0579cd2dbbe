/*
 * Holds the registry record of one REST API as a mutable bean. The record covers identity (pk,
 * id), documentation text and routing data, plus links to transport, security and CORS entities
 * stored as entity-store PKs. The getters for summary, description and markdown file substitute
 * defaults for null. The copy constructor reads through those getters, so a copy stores the
 * substituted values.
 */
package com.fenlefen.coreapireg.esdao;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;

import java.util.Map;

public class RESTAPI {
 
	/**
	 * Names of the routing modes. routingType holds one of them as a plain string, and its setter
	 * does not check the value against this enum.
	 */
	public static enum ROUTING_TYPE { 
		HTTP,
		CUSTOM
	}
	
	/**
	 * Location values for a method parameter; they are the same strings listed for
	 * RESTAPIMethodParameter.paramType.
	 */
	public static String PARAM_TYPE_QUERY = "query";
	public static String PARAM_TYPE_BODY = "body";
	public static String PARAM_TYPE_FORM = "form";
	public static String PARAM_TYPE_HEADER = "header";
	public static String PARAM_TYPE_PATH = "path";


	
	private ESPK pk;		// API PK
	
	private String id;		// API identifier
	
	private String name;	// API name
	
	private String version;	// API version
	
	private String summary;	// API summary
	
	private String description;	// API description
	
	private String markdownFile;  // API documentation (markdown)
	
	private String descriptionLocation;	// API documentation Url
	
	/**
	 * On a new instance the linked-entity PKs start as EntityStore.ES_NULL_PK rather than Java
	 * null, so an API with no transport, security or CORS profile still returns a PK object.
	 */
	private ESPK transportPK = EntityStore.ES_NULL_PK;	// API HTTP transport
	
	private ESPK securityProfilePK = EntityStore.ES_NULL_PK;	// API security profile
	
	private String path;	// API path
	
	private String destination;	// API destination
	
	private String routingType;	// API routing type: HTTP or CUSTOM
	
	private Map<String,RESTAPITag> tags;
	
	private String corsUsage;
	private ESPK corsProfilePK = EntityStore.ES_NULL_PK;	// API CORS profile
	
	private boolean deprecated;
	
	private long retireTime;

	
	public RESTAPI() {
		
	}

	/**
	 * Copies everything except pk, id, deprecated and retireTime, which stay null, null, false and
	 * 0. The tags map is shared, not cloned. Because the getters substitute defaults, a source
	 * named "Pets" with no summary yields a copy whose summary is stored as "REST API 'Pets'".
	 */
	public RESTAPI(RESTAPI o) {
		setName(o.getName());
		setSummary(o.getSummary());
		setDescription(o.getDescription());
		setMarkdownFile(o.getMarkdownFile());
		setDescriptionLocation(o.getDescriptionLocation());
		setVersion(o.getVersion());
		setTransport(o.getTransport());
		setPath(o.getPath());
		setDestination(o.getDestination());
		setRoutingType(o.getRoutingType());
		setSecurityProfile(o.getSecurityProfile());
		setTags(o.getTags());
		setCORSUsage(o.getCORSUsage());
		setCORSProfile(o.getCORSProfile());
	}

	
	public RESTAPI(ESPK pk, String id, String name, String description) {
		this.pk = pk;
		this.id = id;
		this.name = name;
		this.description = description;
	}

	public ESPK getPk() {
		return pk;
	}

	
	public String getId() {
		return id;
	}

	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String s) {
		version = s;
	}

	/**
	 * Falls back to text built from name when no summary is set. For example, name "Orders" gives
	 * "REST API 'Orders'", and a null name gives "REST API 'null'".
	 */
	public String getSummary() {
		return summary != null ? summary : "REST API '" + name + "'";
	}
	
	public void setSummary(String s) {
		summary = s;
	}

	/**
	 * Never returns null: an unset description reads as an empty string, as does an unset markdown
	 * file below.
	 */
	public String getDescription() {
		return description != null ? description : "";
	}

	public void setDescription(String descritpion) {
		this.description = descritpion;
	}

	public String getMarkdownFile() {
		return markdownFile != null ? markdownFile : "";
	}
	
	public void setMarkdownFile(String s) {
		markdownFile = s;
	}

	public String getDescriptionLocation() {
		return descriptionLocation;
	}
	
	public void setDescriptionLocation(String s) {
		descriptionLocation = s;
	}

	public String getPath() {
		return path;
	}
	
	public void setPath(String path) {
		this.path = path;
	}

	public String getDestination() {
		return destination;
	}
	
	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getRoutingType() {
		return routingType;
	}
	
	public void setRoutingType(String routingType) {
		this.routingType = routingType;
	}

	public ESPK getTransport() {
		return transportPK;
	}
	
	public void setTransport(ESPK pk) {
		transportPK = pk;
	}
	
	public ESPK getSecurityProfile() {
		return securityProfilePK;
	}
	
	public void setSecurityProfile(ESPK pk) {
		securityProfilePK = pk;
	}
	
	public Map<String,RESTAPITag> getTags() {
		return tags;
	}
	
	public void setTags(Map<String,RESTAPITag> tags) {
		this.tags = tags;
	}
	
	public String getCORSUsage() {
		return corsUsage;
	}
	
	public void setCORSUsage(String usage) {
		corsUsage = usage;
	}

	public ESPK getCORSProfile() {
		return corsProfilePK;
	}
	
	public void setCORSProfile(ESPK pk) {
		corsProfilePK = pk;
	}

	public boolean isDeprecated() {
		return deprecated;
	}
	
	public long getRetireTime() {
		return retireTime;
	}
	
	public void setDeprecated(boolean b) {
		deprecated = b;
	}
	
	public void setRetireTime(long t) {
		retireTime = t;
	}

}
