/*
 * Lists the reasons a request can be shunted away from normal API processing, each with a
 * description, a success flag and an optional HTTP status code. Only optionsRequest is built as a
 * success; every other constant uses the failure constructors. Constants given no code keep a
 * status code of 0, and ApiShuntContext installs its status-setting fault handler only for a
 * positive code.
 */
package com.fenlefen.coreapireg.runtime.broker;

public enum ApiShunt {
    
    // errors & states
    error("Error"),
    invokableMethodFailure("API Operation Failure"),
    invokableMethodParamFailure("Bad Request",400),
    invokableMethodCircuitFailure("Circuit Error"),
    // success cases
    optionsRequest(true, "Options Request"),
    // protective measures, breaches & security enforcements
    allAuthNDevicesFailed("Authentication Failure"),
    noAuthNDevicesConfigured("Authentication Not Configured"),
    unexpectedAPI("Unexpected API"),
    tooManyRequests("Too Many Requests", 429),
    // resource discovery problems
    noMethodAllowed("Method Not Allowed", 405),
    noMethodMatched("No Match For Request"),
    unsupportedMediaType("Unsupported Media Type", 415),
    noApiMatched("Not Found", 404),
    originNotAllowed("Origin Not Allowed"),
    applicationNotAuthorized("Application Not Authorized"),
    // unavailable
    serviceUnavailable("Service Unavailable", 503),
    backendError("Backend Error");
    
    private final boolean success;
    private final String description;
    /**
     * Not final because the three-argument constructor sets it after delegating; it stays 0 when
     * no code is given.
     */
    private int statusCode;
    
    ApiShunt(boolean success, String description) {
        this.success = success;
        this.description = description;
    }
    
    ApiShunt(String description) {
        this(false, description);
    }
    
    ApiShunt(String description, int statusCode) {
        this(description);
        this.statusCode = statusCode;
    }
    
    public String getDescription() {
        return description;
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    public int getStatusCode() {
        return statusCode;
    }
}
