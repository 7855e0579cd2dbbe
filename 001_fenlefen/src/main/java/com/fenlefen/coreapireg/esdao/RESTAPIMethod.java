/*
 * Holds one method of a REST API as a mutable bean. It records how an inbound request is matched
 * (HTTP method, source path, path-matching mode) and how it is checked (security profile,
 * parameter and content-type rules). It also records how the request is passed on: destination
 * method, path, parameters and content type, plus request, routing and response circuit PKs.
 * Enum-like settings are kept as strings from the nested enums' names, and linked entities as PKs
 * that default to EntityStore.ES_NULL_PK. The copy constructor reads every field except pk and id
 * through the getters.
 */
package com.fenlefen.coreapireg.esdao;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;

import java.util.List;
import java.util.Map;

public class RESTAPIMethod {

	/**
	 * Values for copyContentType, stored by name as the strings "INBOUND" or "CUSTOM"; its setter
	 * accepts any string.
	 */
	public static enum COPY_CONTENT_TYPE {
		INBOUND,
		CUSTOM
	}
	/**
	 * Source path matching modes. pathMatching holds the name, and isExactPathMatch tests only for
	 * "EXACT".
	 */
	public static enum PATH_MATCHING {
		EXACT,
		LONGEST
	}
	/**
	 * pk and id are set only through setPK and the id constructor; the copy constructor leaves
	 * both null.
	 */
	private ESPK pk;
	
	private String id;	
    
	protected String name;

    public String notes;

    public String summary;
    
	private String markdownFile;  // API documentation (markdown)
	
	private String descriptionLocation;	// API documentation Url
	
    public ESPK responseSchema;

    
	/* input variables */
    protected String sourceHTTPMethod = "*";  // Any
    protected String sourcePath;  // source path
    protected ESPK circuitPK = EntityStore.ES_NULL_PK;
	/**
	 * isExactPathMatch is true for a new method until setPathMatching stores another value.
	 */
	protected String pathMatching = PATH_MATCHING.EXACT.toString();

	// Security properties
	protected ESPK securityProfilePK = EntityStore.ES_NULL_PK;	// Method security profile
	/**
	 * A new method blocks unspecified parameters and does not check client content types.
	 * allowContentTypes starts as true.
	 */
	protected boolean blockUnspecifiedParams = true;
	protected boolean checkSourceContentTypes = false;	// Check client content types
	protected boolean allowContentTypes = true;	// Allow or disallow specified client content types
	/**
	 * Null until set. RESTAPIContentType equality ignores PKs, so list operations such as contains
	 * match on MIME type and extension alone.
	 */
	protected List<RESTAPIContentType> contentTypes;
	protected String copyContentType = COPY_CONTENT_TYPE.INBOUND.toString();	// Determines how to set the destination content type "INBOUND" as is or "CUSTOM"
	protected String destinationContentType = "application/x-www-form-urlencoded"; // Content type to use if copyContentType is "CUSTOM"
	
	/**
	 * Input parameters and error responses start as null rather than empty lists, so callers must
	 * handle null before iterating.
	 */
	private List<RESTAPIMethodParameter> inputParams = null;

    private List<RESTAPIErrorResponse> responses = null;

	protected boolean monitorService = true;
    
	protected String clientMessageAttr = "authentication.subject.id";
    

	/* output variables */
    protected boolean copyQueryParams = true;
    /**
     * Null until set; entries are shared with any copy made by the copy constructor.
     */
    protected List<RESTAPIDestinationParameter> destinationParams;
    protected String destHTTPMethod = "*";  // means any method to the destination.
    protected String destPath;
    /**
     * The request, routing and response circuit PKs default to the null PK, as does circuitPK, so
     * no circuit link on a new method is Java null.
     */
    protected ESPK requestCircuitPK = EntityStore.ES_NULL_PK;
    protected ESPK routingCircuitPK = EntityStore.ES_NULL_PK;
    protected ESPK responseCircuitPK = EntityStore.ES_NULL_PK;
    
	/**
	 * Tags by key; null until set and shared by reference with copies.
	 */
	private Map<String,RESTAPITag> tags;
	
	/**
	 * The usage string is not checked here, and the CORS profile PK defaults to the null PK.
	 */
	private String corsUsage;
	private ESPK corsProfilePK = EntityStore.ES_NULL_PK;	// Method CORS profile

    /**
     * Leaves pk, id, name and both paths null while keeping the field initializers' defaults.
     */
    public RESTAPIMethod() {
    }

    /**
     * Copy constructor
     * @param o
     */
    public RESTAPIMethod(RESTAPIMethod o) {
    	// Copies through getters, so an unset markdown file is stored as an empty string in the
    	// copy. Lists and the tags map are assigned, not cloned: adding an input parameter through
    	// the copy's list also adds it to the source.
    	this.setName(o.getName());
		this.setSummary(o.getSummary());
		this.setNotes(o.getNotes());
		this.setMarkdownFile(o.getMarkdownFile());
		this.setDescriptionLocation(o.getDescriptionLocation());
		this.setSourceHTTPMethod(o.getSourceHTTPMethod());
		this.setSourcePath(o.getSourcePath());
		this.setCircuitPK(o.getCircuitPK());
		this.setPathMatching(o.getPathMatching());
		this.setInputParams(o.getInputParams());
		this.setErrorResponses(o.getErrorResponses());
		this.setDestHTTPMethod(o.getDestHTTPMethod());
		this.setDestPath(o.getDestPath());
		this.setQueryParamCopy(o.isQueryParamCopy());
		this.setDestinationParams(o.getDestinationParams());
		this.setResponseSchema(o.getResponseSchema());
		this.setCopyContentType(o.getCopyContentType());
		this.setDestinationContentType(o.getDestinationContentType());
		this.setSecurityProfile(o.getSecurityProfile());
		this.setRequestCircuitPK(o.getRequestCircuitPK());
		this.setRoutingCircuitPK(o.getRoutingCircuitPK());
		this.setResponseCircuitPK(o.getResponseCircuitPK());
		this.setMonitorService(o.isMonitorService());
		this.setClientMessageAttr(o.getClientMessageAttr());
		this.setBlockUnspecifiedParams(o.isBlockUnspecifiedParams());
		this.setAllowContentTypes(o.isAllowContentTypes());
		this.setCheckSourceContentTypes(o.isCheckSourceContentTypes());
		this.setContentTypes(o.getContentTypes());
		this.setTags(o.getTags());
		this.setCORSUsage(o.getCORSUsage());
		this.setCORSProfile(o.getCORSProfile());
	}

	public ESPK getPK() {
		return pk;
	}
	
	public void setPK(ESPK pk) {
		this.pk = pk;
	}

    /**
     * Sets only id; pk stays null and the other fields keep their initializer defaults.
     */
    public RESTAPIMethod(String id) {
        this.id = id;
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

    public String getSourceHTTPMethod() {
        return sourceHTTPMethod;
    }
    
    public void setSourceHTTPMethod(String method) {
        sourceHTTPMethod = method;
    }

    public String getSourcePath() {
        return sourcePath;
    }
    
    public void setSourcePath(String path) {
        sourcePath = path;
    }

    public String getPathMatching() {
        return pathMatching;
    }
    
    public void setPathMatching(String pathMatching) {
    	this.pathMatching = pathMatching;
    }

	/**
	 * Compares against "EXACT", so "LONGEST" or any other stored string gives false. pathMatching
	 * must not be null here, since equals is called on it.
	 */
	public boolean isExactPathMatch() {
    	return pathMatching.equals(PATH_MATCHING.EXACT.toString());
    }

    public String getDestHTTPMethod() {
        return destHTTPMethod;
    }
    
    public void setDestHTTPMethod(String method) {
        destHTTPMethod = method;
    }

    public String getDestPath() {
        return destPath;
    }
    
    public void setDestPath(String path) {
        destPath = path;
    }

    public ESPK getCircuitPK() {
        return circuitPK;
    }
    
    public void setCircuitPK(ESPK pk) {
    	circuitPK = pk;
    }

    public ESPK getRequestCircuitPK() {
        return requestCircuitPK;
    }
    
    public void setRequestCircuitPK(ESPK pk) {
    	requestCircuitPK = pk;
    }

    public ESPK getRoutingCircuitPK() {
        return routingCircuitPK;
    }
    
    public void setRoutingCircuitPK(ESPK pk) {
    	routingCircuitPK = pk;
    }

    public ESPK getResponseCircuitPK() {
        return responseCircuitPK;
    }
    
    public void setResponseCircuitPK(ESPK pk) {
    	responseCircuitPK = pk;
    }

	public boolean isMonitorService() {
		return monitorService;
	}

	public void setMonitorService(boolean monitorService) {
		this.monitorService = monitorService;
	}

    /**
     * Reads copyQueryParams, which defaults to true.
     */
    public boolean isQueryParamCopy() {
    	return copyQueryParams;
    }

    public void setQueryParamCopy(boolean copy) {
    	copyQueryParams = copy;
    }

    public List<RESTAPIMethodParameter> getInputParams() {
        return inputParams;
    }
    
    public void setInputParams(List<RESTAPIMethodParameter> params) {
    	inputParams = params;
    }

    public List<RESTAPIErrorResponse> getErrorResponses() {
        return responses;
    }
    
    public void setErrorResponses(List<RESTAPIErrorResponse> resp) {
    	responses = resp;
    }

    public List<RESTAPIDestinationParameter> getDestinationParams() {
        return destinationParams;
    }
    
    public void setDestinationParams(List<RESTAPIDestinationParameter> params) {
    	destinationParams = params;
    }

    public String getClientMessageAttr() {
        return clientMessageAttr;
    }
    
    public void setClientMessageAttr(String attr ) {
    	clientMessageAttr = attr;
    }
 
    public String getNotes() {
        return notes;
    }
    
    public void setNotes(String notes ) {
    	this.notes = notes;
    }
 
    public String getSummary() {
        return summary;
    }
    
    public void setSummary(String summary ) {
    	this.summary = summary;
    }

	/**
	 * Returns an empty string for an unset markdown file, unlike getDescriptionLocation, which can
	 * return null.
	 */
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

    public ESPK getResponseSchema() {
        return responseSchema;
    }
    
    public void setResponseSchema(ESPK s ) {
    	responseSchema = s;
    }
    
    public ESPK getSecurityProfile() {
        return securityProfilePK;
    }
    
    public void setSecurityProfile(ESPK pk ) {
    	securityProfilePK = pk;
    }
    
	public boolean isBlockUnspecifiedParams() {
		return blockUnspecifiedParams;
	}
	
	public void setBlockUnspecifiedParams(boolean block) {
		this.blockUnspecifiedParams = block;
	}

	public boolean isCheckSourceContentTypes() {
		return checkSourceContentTypes;
	}
	
	public void setCheckSourceContentTypes(boolean check) {
		this.checkSourceContentTypes = check;
	}
	
	public boolean isAllowContentTypes() {
		return allowContentTypes;
	}
	
	public void setAllowContentTypes(boolean allow) {
		this.allowContentTypes = allow;
	}
	
    /**
     * Returns the stored list itself, so changes made through it affect this method.
     */
    public List<RESTAPIContentType> getContentTypes() {
        return contentTypes;
    }
    
    public void setContentTypes(List<RESTAPIContentType> contentTypes) {
    	this.contentTypes = contentTypes;
    }

	public String getCopyContentType() {
		return copyContentType;
	}
	
	public void setCopyContentType(String copyContentType) {
		this.copyContentType = copyContentType;
	}
	
	public String getDestinationContentType() {
		return destinationContentType;
	}
	
	public void setDestinationContentType(String destinationContentType) {
		this.destinationContentType = destinationContentType;
	}

	public Map<String,RESTAPITag> getTags() {
		return tags;
	}
	
	public void setTags(Map<String,RESTAPITag> tags) {
		this.tags = tags;
	}
	
	/**
	 * Returns the usage string as stored, which is null on a new method.
	 */
	public String getCORSUsage() {
		return this.corsUsage;
	}
	
	public void setCORSUsage(String usage) {
		this.corsUsage = usage;
	}

	public ESPK getCORSProfile() {
		return corsProfilePK;
	}
	
	public void setCORSProfile(ESPK pk) {
		corsProfilePK = pk;
	}

   
}
