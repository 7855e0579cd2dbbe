/*
 * Lists the outcomes for which the API broker builds a shunt circuit. Each outcome has a
 * description, which becomes the shunt filter's name, and a success flag. Only optionsRequest is a
 * success.
 */
package com.fenlefen.coreapireg.runtime.broker;

public enum ApiShunt {

    error("Error"),
    invokableMethodFailure("API Operation Failure"),
    optionsRequest(true, "Options Request"),
    allAuthNDevicesFailed("Authentication Failure"),
    noAuthNDevicesConfigured("Authentication Not Configured"),
    unexpectedAPI("Unexpected API"),
    tooManyRequests("Too Many Requests"),
    noMethodMatched("No Match For Request"),
    /**
     * noMethodMatched and noApiMatched share one description, so a shunt filter's name alone
     * cannot tell them apart.
     */
    noApiMatched("No Match For Request"),
    originNotAllowed("Origin Not Allowed"),
    applicationNotAuthorized("Application Not Authorized"),
;

    private final boolean success;
    private final String description;

    // Permit both success and failure shunts.
    ApiShunt(boolean success, String description) {
        this.success = success;
        this.description = description;
    }

    // Convenience ctor for failure shunts.
    ApiShunt(String description) {
        this(false, description);
    }

    public String getDescription() {
        return description;
    }

    public boolean isSuccess() {
        return success;
    }
}
