package com.fenlefen.coreapireg.esdao;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;

import java.util.List;
import java.util.Map;

/**
 * Mutable description of one API method. It holds how a request is matched (source method, path,
 * path matching, content-type checks) and how it is forwarded (destination method, path,
 * parameters, content type). Setters store values without checking them.
 */
public class RESTAPIMethod {

  /**
   * The ES PK of this method.
   */
  private ESPK pk;
  
  /**
   * A unique identifier for the method.
   */
  private String id;

  protected String name;   // A unique name for the method (alias/summary)

  public String notes; // free form text description of the method
  public String summary; // brief description of the method
  
  private String markdownFile;
  private String descriptionLocation;
  public ESPK responseSchema;

  public static enum PATH_MATCHING { EXACT, LONGEST };  // Valid values for the pathMatching parameter
  public static enum COPY_CONTENT_TYPE { INBOUND, CUSTOM }; 
      // Valid values for the 'copy content type' parameter. 
      // 'Inbound' means use the content type from the inbound request. 
      // 'Custom' means use the content type that was specified as the destination content type.

  // Can be any of:GET,POST,PUT,DELETE,HEAD,OPTIONS,PATCH, or * 
  // null or "*" is interpreted as ANY
  protected String sourceHTTPMethod = "*";
  
  protected String sourcePath;  // The path of the method, e.g. /v1/customers/{param}/accounts

  /**
   * The PK fields from here on default to ES_NULL_PK, while pk and responseSchema start as null.
   */
  protected ESPK circuitPK = EntityStore.ES_NULL_PK;  //The pk of the circuit that will be created for this method
  
  protected String pathMatching = "EXACT"; // "EXACT" or "LONGEST"
  
  protected ESPK securityProfilePK = EntityStore.ES_NULL_PK;  //The pk of the security profile that will be used

  protected boolean blockUnspecifiedParams = true;
  
  // If set to true, examine the content-type of the source. If set to false, don't examine the content-type
  protected boolean checkSourceContentTypes = false;

  // If set to true, one of the content-types listed in 'contentTypes' must match, otherwise the request is rejected.
  // If set to false, none of the contentTypes listed may match, otherwise the request is rejected.
  // (Only applies if checkSourceContentTypes is set to true)
  protected boolean allowContentTypes = true;
  
  // List of content types that will be allowed (or denied) according to the setting of allowContentTypes
  // (Only applies if checkSourceContentTypes is set to true)
  protected List<RESTAPIContentType> contentTypes;
  
  // left null or "INBOUND" means use the content-type of the inbound request when forwarding to the backend server.
  // "CUSTOM" means use the content-type specified as destination-content-type
  // In most cases you use "application/x-www-form-urlencoded"
  // Only applies to POST, PUT and PATCH requests
  protected String copyContentType = COPY_CONTENT_TYPE.INBOUND.name();
  
  // The content type to use when forwarding the request to the backend server if copyContentType="CUSTOM"
  // Only applies to POST, PUT and PATCH requests
  protected String destinationContentType = "application/x-www-form-urlencoded";
  
  /**
   * Stays null until set; no empty list is created. The same holds for responses and
   * destinationParams.
   */
  private List<RESTAPIMethodParameter> inputParams = null; // Method Parameters

  private List<RESTAPIErrorResponse> responses = null; // Error responses

  protected boolean copyQueryParams = true; // Copy query params from the original request

  protected List<RESTAPIDestinationParameter> destinationParams; // Parameters to be passed to backend service
  
  protected String destHTTPMethod = "*"; // Http method used to call the backend (GET, POST etc)
  
  protected String destPath; // The path that will be forwarded to the backend, e.g. /customers/{param}/accounts

  protected ESPK requestCircuitPK  = EntityStore.ES_NULL_PK; //The pk of the request circuit that will be created for this method
  protected ESPK routingCircuitPK = EntityStore.ES_NULL_PK;  //The pk of the routing circuit that will be created for this method
  protected ESPK responseCircuitPK = EntityStore.ES_NULL_PK; //The pk of the response circuit that will be created for this method
  /**
   * RESTAPIServiceContext turns this flag into its metrics mask: true gives 1, false gives 0.
   */
  protected boolean monitorService = true; // Whether metrics and message capture are enabled
  /**
   * The default equals RESTAPIServiceContext.DEFAULT_CLIENT_ATTR_NAME. RESTAPIServiceContext takes
   * this value as its client attribute name.
   */
  protected String clientMessageAttr = "authentication.subject.id";
  
  /**
   * Tags, CORS usage and properties stay null until set. corsProfilePK starts as ES_NULL_PK
   * instead.
   */
  private Map<String, RESTAPITag> tags;
  
  private String corsUsage;
  private ESPK corsProfilePK = EntityStore.ES_NULL_PK;

  private Map<String, String> properties;

  public RESTAPIMethod() {
  }
  
  /**
   * Copy constructor
   */
  public RESTAPIMethod (RESTAPIMethod m) {
    this.setName(m.getName());
    this.setSummary(m.getSummary());
    this.setNotes(m.getNotes());
    this.setMarkdownFile(m.getMarkdownFile());
    this.setDescriptionLocation(m.getDescriptionLocation());
    this.setSourceHTTPMethod(m.getSourceHTTPMethod());
    this.setSourcePath(m.getSourcePath());
    this.setCircuitPK(m.getCircuitPK());
    this.setPathMatching(m.getPathMatching());
    this.setInputParams(m.getInputParams());
    this.setErrorResponses(m.getErrorResponses());
    this.setDestHTTPMethod(m.getDestHTTPMethod());
    this.setDestPath(m.getDestPath());
    this.setQueryParamCopy(m.isQueryParamCopy());
    this.setDestinationParams(m.getDestinationParams());
    this.setResponseSchema(m.getResponseSchema());
    this.setCopyContentType(m.getCopyContentType());
    this.setDestinationContentType(m.getDestinationContentType());
    this.setSecurityProfile(m.getSecurityProfile());
    this.setRequestCircuitPK(m.getRequestCircuitPK());
    this.setRoutingCircuitPK(m.getRoutingCircuitPK());
    this.setResponseCircuitPK(m.getResponseCircuitPK());
    this.setMonitorService(m.isMonitorService());
    this.setClientMessageAttr(m.getClientMessageAttr());
    this.setBlockUnspecifiedParams(m.isBlockUnspecifiedParams());
    this.setAllowContentTypes(m.isAllowContentTypes());
    this.setCheckSourceContentTypes(m.isCheckSourceContentTypes());
    this.setContentTypes(m.getContentTypes());
    this.setTags(m.getTags());
    this.setCORSUsage(m.getCORSUsage());
    this.setCORSProfile(m.getCORSProfile());
    this.setProperties(m.getProperties());
  }

  public ESPK getPK() {
    return pk;
  }

  public void setPK(ESPK pk) {
    this.pk = pk;
  }

  /**
   * This is the only way to set id. There is no setter, and the no-argument constructor leaves id
   * null.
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

  public void setSourceHTTPMethod(String sourceHTTPMethod) {
    this.sourceHTTPMethod = sourceHTTPMethod;
  }

  public String getSourcePath() {
    return sourcePath;
  }

  public void setSourcePath(String sourcePath) {
    this.sourcePath = sourcePath;
  }

  public String getPathMatching() {
    return pathMatching;
  }

  public void setPathMatching(String pathMatching) {
    this.pathMatching = pathMatching;
  }

  /**
   * Case-sensitive comparison with "EXACT". "LONGEST", or another spelling such as "exact", counts
   * as not exact.
   */
  public boolean isExactPathMatch() {
    return pathMatching.equals(RESTAPIMethod.PATH_MATCHING.EXACT.name());
  }

  public String getDestHTTPMethod() {
    return destHTTPMethod;
  }

  public void setDestHTTPMethod(String destHTTPMethod) {
    this.destHTTPMethod = destHTTPMethod;
  }

  public String getDestPath() {
    return destPath;
  }

  public void setDestPath(String destPath) {
    this.destPath = destPath;
  }

  public ESPK getCircuitPK() {
    return circuitPK;
  }

  public void setCircuitPK(ESPK circuitPK) {
    this.circuitPK = circuitPK;
  }

  public ESPK getRequestCircuitPK() {
    return requestCircuitPK;
  }

  public void setRequestCircuitPK(ESPK requestCircuitPK) {
    this.requestCircuitPK = requestCircuitPK;
  }

  public ESPK getRoutingCircuitPK() {
    return routingCircuitPK;
  }

  public void setRoutingCircuitPK(ESPK routingCircuitPK) {
    this.routingCircuitPK = routingCircuitPK;
  }

  public ESPK getResponseCircuitPK() {
    return responseCircuitPK;
  }

  public void setResponseCircuitPK(ESPK responseCircuitPK) {
    this.responseCircuitPK = responseCircuitPK;
  }

  public boolean isMonitorService() {
    return monitorService;
  }

  public void setMonitorService(boolean monitorService) {
    this.monitorService = monitorService;
  }

  public boolean isQueryParamCopy() {
    return copyQueryParams;
  }

  public void setQueryParamCopy(boolean copy) {
    this.copyQueryParams = copy;
  }

  public List<RESTAPIMethodParameter> getInputParams() {
    return inputParams;
  }

  public void setInputParams(List<RESTAPIMethodParameter> inputParams) {
    this.inputParams = inputParams;
  }

  public List<RESTAPIErrorResponse> getErrorResponses() {
    return responses;
  }

  public void setErrorResponses(List<RESTAPIErrorResponse> responses) {
    this.responses = responses;
  }

  public List<RESTAPIDestinationParameter> getDestinationParams() {
    return destinationParams;
  }

  public void setDestinationParams(List<RESTAPIDestinationParameter> params) {
    this.destinationParams = params;
  }

  public String getClientMessageAttr() {
    return clientMessageAttr;
  }

  public void setClientMessageAttr(String clientMessageAttr) {
    this.clientMessageAttr = clientMessageAttr;
  }

  public String getNotes() {
    return notes;
  }

  public void setNotes(String notes) {
    this.notes = notes;
  }

  public String getSummary() {
    return summary;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  public String getMarkdownFile() {
    // Unlike the other getters, a missing markdown file reads as "" rather than null.
    return markdownFile != null ? markdownFile : "";
  }

  public void setMarkdownFile(String markdownFile) {
    this.markdownFile = markdownFile;
  }
  
  public String getDescriptionLocation() {
    return descriptionLocation;
  }

  public void setDescriptionLocation(String descriptionLocation) {
    this.descriptionLocation = descriptionLocation;
  }

  public ESPK getResponseSchema() {
    return responseSchema;
  }

  public void setResponseSchema(ESPK responseSchema) {
    this.responseSchema = responseSchema;
  }

  /**
   * The security profile getter and setter drop the PK suffix of the field. The CORS profile
   * accessors do the same.
   */
  public ESPK getSecurityProfile() {
    return securityProfilePK;
  }

  public void setSecurityProfile(ESPK securityProfilePK) {
    this.securityProfilePK = securityProfilePK;
  }

  public boolean isBlockUnspecifiedParams() {
    return blockUnspecifiedParams;
  }

  public void setBlockUnspecifiedParams(boolean blockUnspecifiedParams) {
    this.blockUnspecifiedParams = blockUnspecifiedParams;
  }

  public boolean isCheckSourceContentTypes() {
    return checkSourceContentTypes;
  }

  public void setCheckSourceContentTypes(boolean checkSourceContentTypes) {
    this.checkSourceContentTypes = checkSourceContentTypes;
  }

  public boolean isAllowContentTypes() {
    return allowContentTypes;
  }

  public void setAllowContentTypes(boolean allowContentTypes) {
    this.allowContentTypes = allowContentTypes;
  }

  public List<RESTAPIContentType> getContentTypes() {
    return this.contentTypes;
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

  public Map<String, RESTAPITag> getTags() {
    return this.tags;
  }

  public void setTags(Map<String, RESTAPITag> tags) {
    this.tags = tags;
  }

  public String getCORSUsage() {
    return this.corsUsage;
  }

  public void setCORSUsage(String usage) {
    this.corsUsage = usage;
  }

  public ESPK getCORSProfile() {
    return this.corsProfilePK;
  }

  public void setCORSProfile(ESPK pk) {
    this.corsProfilePK = pk;
  }
  
  public Map<String, String> getProperties() {
    return properties;
  }

  public void setProperties(Map<String, String> properties) {
    this.properties = properties;
  }

}
