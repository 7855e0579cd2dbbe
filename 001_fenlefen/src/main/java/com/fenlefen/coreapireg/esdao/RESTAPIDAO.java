package com.fenlefen.coreapireg.esdao;

/**
 * Persistence operations for REST APIs, their methods and method parameters. Every failure is
 * reported as the checked RESTAPIDAOException, so callers must handle it.
 */
public interface RESTAPIDAO {

	/**
	 * Create a new REST API.
	 * @param api The API to create
	 * @throws RESTAPIDAOException
	 */
	public RESTAPI createAPI(RESTAPI api) throws RESTAPIDAOException;
	
	/**
	 * Get the named REST API. 
	 * @param apiId
	 * @return The REST API
	 * @throws RESTAPIDAOException
	 */
	public RESTAPI getAPI(String apiId) throws RESTAPIDAOException;

	/**
	 * Update the REST API. 
	 * @param oldAPI The old API
	 * @param newAPI The new API
	 * @return The newly updated API
	 * @throws RESTAPIDAOException
	 */
	public RESTAPI updateAPI(RESTAPI oldAPI, RESTAPI newAPI) throws RESTAPIDAOException;
	
	/**
	 * Delete the provided REST API
	 * @param restAPI The REST API to delete
	 * @return The deleted REST API
	 * @throws RESTAPIDAOException
	 */
	public RESTAPI deleteAPI(RESTAPI restAPI) throws RESTAPIDAOException;

	/**
	 * Create a new Method for the named REST API. 
	 * @param restAPI The REST API.
	 * @param method The new REST API method
	 * @return The created REST API method
	 * @throws RESTAPIDAOException
	 */
	public RESTAPIMethod createAPIMethod(RESTAPI restAPI, RESTAPIMethod method) throws RESTAPIDAOException;
	
	/**
	 * Get the named Method for the named REST API. 
	 * @param restAPI The REST API.
	 * @param methodName
	 * @return The REST API method
	 * @throws RESTAPIDAOException
	 */
	public RESTAPIMethod getAPIMethod(RESTAPI restAPI, String methodName) throws RESTAPIDAOException;
	
	/**
	 * Update the provide REST API method
	 * @param oldMethod The old method information
	 * @param newMethod The new method information
	 * @return The newly updated REST API method
	 * @throws RESTAPIDAOException
	 */
	public RESTAPIMethod updateAPIMethod(RESTAPIMethod oldMethod, RESTAPIMethod newMethod) throws RESTAPIDAOException;
	
	/**
	 * Create a new REST API Method parameter
	 * @param restAPIMethod The REST API Method
	 * @param parameter The parameter information
	 * @return The new REST API Method parameter
	 * @throws RESTAPIDAOException
	 */
	public RESTAPIMethodParameter createAPIMethodParameter(RESTAPIMethod restAPIMethod, RESTAPIMethodParameter parameter) throws RESTAPIDAOException;

	/**
	 * Get the name REST API parameter for the name REST API Method
	 * @param restAPIMethod The REST API Method
	 * @param parameterName The name of the parameter
	 * @return The REST API Method paramter
	 * @throws RESTAPIDAOException
	 */
	public RESTAPIMethodParameter getAPIMethodParameter(RESTAPIMethod restAPIMethod, String parameterName) throws RESTAPIDAOException;
	
	/**
	 * Delete the provided REST API Method parameter
	 * @param parameter The REST API Method paramter to delete
	 * @return The deleted REST API Method parameter
	 * @throws RESTAPIDAOException
	 */
	public RESTAPIMethodParameter deleteAPIMethodParameter(RESTAPIMethodParameter parameter) throws RESTAPIDAOException;
}
