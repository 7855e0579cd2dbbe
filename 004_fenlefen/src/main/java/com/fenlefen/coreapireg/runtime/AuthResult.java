/*
 * Holds the immutable outcome of authenticating an incoming REST request in one of three shapes: a
 * client known by API key or application (in-band), a pass-thru subject with no client, or nothing
 * at all (backend-api). Every public constructor delegates to the private one, which checks that a
 * known client and a pass-thru subject never coexist. The two boolean queries classify the result
 * from which fields are null.
 */
package com.fenlefen.coreapireg.runtime;

import com.fenlefen.api.management.ConfigEventHandler;
import com.fenlefen.apiportal.api.portal.model.Organization;
import com.fenlefen.common.apiserver.model.APIKey;
import com.fenlefen.common.apiserver.model.Application;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * The results of the authentication filter for incoming REST requests
 *
 */
public class AuthResult {
    private final Application         application;
    private final Organization        organization;
    private final APIKey              apiKey;
    private final List<String>        corsOrigins;
    private final String              passThruSubject;
    private final Set<String>         applicationScopes;

    /**
     * All public constructors end here; fields are assigned first so verifyInvariant can inspect
     * them.
     */
    private AuthResult(APIKey apiKey,
                       Application app, 
                       Organization org, 
                       List<String> corsOrigins,
                       String passThruSubject,
                       Set<String> applicationScopes) {
        this.application = app;
        this.organization = org;
        this.apiKey = apiKey;
        // A null list becomes an empty list, so getCorsOrigins never returns null and toString
        // prints "[]".
        this.corsOrigins = null != corsOrigins ? corsOrigins : Collections.emptyList();
        this.passThruSubject = passThruSubject;
        // Scopes are stored as given and may be null, unlike corsOrigins.
        this.applicationScopes = applicationScopes;

        verifyInvariant();
    }

    // backend-api pass-thru constructor
    public AuthResult() {
        // Five nulls resolve to the five-argument in-band constructor, leaving every field null,
        // so both isPassThruAuthN and isBackendApi return true.
        this(null, null, null, null, null);
    }

    private void verifyInvariant() {
        // A known client (application or API key) plus a pass-thru subject throws
        // IllegalStateException, e.g. new AuthResult(key, app, org, null, null) passes but a
        // non-null subject alongside key would not.
        if (null != application || null != apiKey)
        {            
            if (null != passThruSubject)
            {
                throw new IllegalStateException("Cannot specify pass-thru subject if client is known");
            }
        }
    }

    // pass-thru authN constructor
    public AuthResult(String passThruSubject) {
        this(null, null, null, null, passThruSubject, null);
    }
    
    // in-band authN constructor
    public AuthResult(APIKey apiKey,
                       Application app, 
                       Organization org, 
                       List<String> corsOrigins,
                       Set<String> applicationScopes) {
        this(apiKey, app, org, corsOrigins, null, applicationScopes);
    }

    public Application getApplication() {
        return application;
    }

    public Set<String> getApplicationScopes() {
        return this.applicationScopes;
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
        return this.passThruSubject;
    }

    public boolean isPassThruAuthN() {
        // True whenever no client was identified, which covers both pass-thru and backend-api
        // results.
        return null == application && null == apiKey;
    }

    public boolean isBackendApi() {
        // Separates backend-api (no subject) from pass-thru authN that carries a subject.
        return isPassThruAuthN() && null == passThruSubject;
    }

    @Override
    public String toString() {
        return "AuthResult ["
                   + "application=" + toStrSafe(application, app -> app.name) 
                   + ", organization=" + toStrSafe(organization, org -> org.name) 
                   + ", apiKey=" + toStrSafe(apiKey, key -> ConfigEventHandler.sanitizeId(key.id))
                   + ", passThruSubject=" + this.passThruSubject
                   + ", corsOrigins=" + corsOrigins + "]";
    }

    /**
     * Applies f only to a non-null value; a null organization prints as "null".
     */
    private <T> String toStrSafe(T o, Function<T, String> f) {
        return null != o ? f.apply(o) : "null";
    }
}
