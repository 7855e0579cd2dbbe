/*
 * Immutable outcome of an authentication attempt, in one of two cases. Either a client is known
 * (API key and/or application, with its organization and allowed CORS origins), or it is not, and
 * an optional pass-through subject may be carried instead. Every constructor funnels into one
 * private constructor, which rejects a mix of the two cases. isPassThruAuthN and isBackendApi
 * classify the result purely from which fields are null.
 */
package com.fenlefen.coreapireg.runtime;

import com.fenlefen.apiportal.api.portal.model.Organization;
import com.fenlefen.common.apiserver.model.APIKey;
import com.fenlefen.common.apiserver.model.Application;

import java.util.Collections;
import java.util.List;

public class AuthResult {
    private final Application application;
    private final Organization organization;
    private final APIKey apiKey;
    private final String passThruSubject;
    private final List<String> corsOrigins;

    private AuthResult(APIKey apiKey, Application app, Organization org, List<String> corsOrigins, String passThruSubject) {
        this.application = app;
        this.organization = org;
        this.apiKey = apiKey;
        // A null list becomes an empty one, so getCorsOrigins never returns null.
        this.corsOrigins = (null != corsOrigins) ? corsOrigins : Collections.emptyList();
        this.passThruSubject = passThruSubject;
        verifyInvariant();
    }
    
    /**
     * Goes through the four-argument constructor, so every field is null and the origins are
     * empty; isBackendApi is then true, which is what the broker's default no-security device
     * returns.
     */
    public AuthResult() {
        this(null, null, null, null);
    }

    private void verifyInvariant() {
        // Throws when a pass-through subject is given together with an application or API key. An
        // organization or CORS origins alone do not trigger it.
        if ((null != application || null != apiKey) && null != passThruSubject) {
           throw new IllegalStateException("Cannot specify pass-thru subject if client is known");
        }
    }

    public AuthResult(String passThruSubject) {
        this(null, null, null, null, passThruSubject);
    }

    public AuthResult(APIKey apiKey, Application app, Organization org, List<String> corsOrigins) {
        this(apiKey, app, org, corsOrigins, null);
    }
    
    public Application getApplication() {
        return application;
    }

    public Organization getOrganization() {
        return organization;
    }

    public APIKey getApiKey() {
        return apiKey;
    }
    
    public List<String> getCorsOrigins() {
        return corsOrigins;
    }
    
    public String getPassThruSubject() {
        return passThruSubject;
    }
    
    public boolean isPassThruAuthN() {
        return (null == application && null == apiKey);
    }
    
    public boolean isBackendApi() {
        return isPassThruAuthN() && null == passThruSubject;
    }

}
