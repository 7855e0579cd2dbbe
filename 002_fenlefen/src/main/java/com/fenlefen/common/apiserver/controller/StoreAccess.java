package com.fenlefen.common.apiserver.controller;

import com.axway.defence.util.StringUtil;
import com.fenlefen.api.common.ForbiddenException;
import com.fenlefen.apiportal.ApiManagerBridgeSingleton;
import com.fenlefen.circuit.session.Session;
import com.fenlefen.circuit.session.SessionManager;
import com.fenlefen.common.Pair;
import com.fenlefen.common.apiserver.ClientRegistrySettings;
import com.fenlefen.common.apiserver.ServiceLocatorCore;
import com.fenlefen.common.apiserver.ServiceLocatorInterface;
import com.fenlefen.common.apiserver.identity.BaseIdentityProvider;
import com.fenlefen.common.apiserver.model.AuthenticatedUserAttributes;
import com.fenlefen.common.apiserver.model.User;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.impl.KPS;
import com.fenlefen.security.auth.HttpBasicAuthN;
import com.fenlefen.security.auth.UsernameAuthN;
import com.fenlefen.security.util.SecureString;
import com.fenlefen.trace.Trace;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

/**
 * Implements authentication and authorization of web users.
 * This store access uses a session cookie handled by SessionManager.
 * If the user has a valid active session cookie, the user doesn't need to login.
 * If the user has not a valid cookie, the user needs to provide user/password.
 */

public class StoreAccess extends AbstractStoreAccess {
    public static final String CLIENTAPPREG_STATIC_SESSION_COOKIE_DESCRIPTION = "Session for Client App Registry Static Files";
    public static final String CLIENTAPPREG_STATIC_SESSION_COOKIE_PATH = "/";
    public static final String COOKIEVALUE_FOR_DELETE = "deleted";

    public String getSessionId() {
		return sessionId;
	}

	/**
	 * Maps a user's role to the set of roles it satisfies: admin satisfies admin and
	 * resourceowner, resourceowner only itself. A role missing from this map satisfies nothing.
	 */
	protected static final Map<String, Set<String>> roleTree;
    static {
    	Map<String, Set<String>> init = new HashMap<String, Set<String>>();
    	init.put("admin", new HashSet<>(Arrays.asList("admin", "resourceowner")));
    	init.put("resourceowner", new HashSet<>(Arrays.asList("resourceowner")));
    	roleTree=Collections.unmodifiableMap(init);
	}

    private User authenticatedUser;

    private String sessionId = "";
    private String sessionIdStaticContent = "";

    private ServiceLocatorInterface serviceLocator;
    
    private boolean isSSOLogin = false;

    /**
     * Constructor.
     *
     * @param servletRequest the servlet request
     * @param headers        the HTTP Headers
     * @param role           the desired authentication role
     * @param credentialUser the credential user
     * @param credentialPass the credential password
     */
    public StoreAccess(HttpServletRequest servletRequest, HttpHeaders headers, String role, String credentialUser,
                       char[] credentialPass) {
        this.headers = headers;
        // Both session ids are read from the cookies before authenticate runs, because
        // authenticate looks up the session by sessionId.
        this.sessionId = AbstractStoreAccess.getOrCreateCurrentSessionId(this.headers, ClientRegistrySettings.getInstance().getCookieName());
        this.sessionIdStaticContent = AbstractStoreAccess.getOrCreateCurrentSessionId(this.headers, "AXCLIENTAPPREGSTATIC");
        authenticate(headers, credentialUser, credentialPass);

        // authenticate leaves userDn null when there is neither a live session nor credentials, so
        // this becomes a 401.
        if (userDn == null) {
            throw webThrowServerError("Authorization required", Response.Status.UNAUTHORIZED);
        }

    
        // A null role skips the role check, so any authenticated user passes.
        if (role != null && !hasMinRole(role)) {
            throw webThrowServerError("No access to role " + role, Response.Status.FORBIDDEN);
        }
        this.serviceLocator = ApiManagerBridgeSingleton.isApiManagerInstalled()
                ? ApiManagerBridgeSingleton.getInstance().getServiceLocator()
                : new ServiceLocatorCore(this);
    }
    
    public static StoreAccess internalWithRole(String role) {
        return new StoreAccess(role);
    }

    public ServiceLocatorInterface getServiceLocator() {
        return serviceLocator;
    }

    /**
     * Internal access with a fixed user and role; no headers, session or cookies are involved.
     */
    private StoreAccess(String role) {
        this.authenticatedUser = new User();
        this.authenticatedUser.setName("internal");
        this.authenticatedUser.setRole(role);
        this.serviceLocator = new ServiceLocatorCore(this);
    }

    /**
     * Constructor.
     *
     * @param servletRequest  the servlet request
     * @param receivedHeaders the HTTP Headers
     */
    public StoreAccess(HttpServletRequest servletRequest, HttpHeaders receivedHeaders) {
        this(servletRequest, receivedHeaders, null, null, null);
    }

    public User getAuthenticatedUser() {
        return this.authenticatedUser;
    }

    public String getAuthenticatedUserDn() {
    	return this.authenticatedUser.getDn();
    }

    public Store getStore(String storeId) {
        return KPS.getInstance().getStore(storeId);
    }

    /**
     * Deletes the httpOnly cookie to logout the user
     */
    public void logout() {
        // Missing cookies come back as "", which the empty checks below skip.
        String sessionCookieValue = getValueFromCookie(ClientRegistrySettings.getInstance().getCookieName());
        String sessionCookieValueStatic = getValueFromCookie("AXCLIENTAPPREGSTATIC");

        if (!StringUtil.isEmptyOrNull(sessionCookieValueStatic)) {   	
        	// Cookie values are URL-decoded before lookup. The static-content entry is removed
        	// even when the main cookie is absent.
        	SessionManager.getInstance().remove(URLDecoder.decode(sessionCookieValueStatic, StandardCharsets.UTF_8));
        }
 
        if (!StringUtil.isEmptyOrNull(sessionCookieValue)) {
        	SessionManager.getInstance().remove(URLDecoder.decode(sessionCookieValue, StandardCharsets.UTF_8));
        	this.session = null;
        }

        // Both cookies are overwritten with "deleted" and max age 0.
        setupClientRegistryCookie(COOKIEVALUE_FOR_DELETE, COOKIEVALUE_FOR_DELETE, 0);
    }

    /**
     * Intentionally leaves the session in place.
     */
    @Override
    public void removeSession() {
        // no need to remove the session here. the session will expire according to the
        // configured session expiration time
    }

    /**
     * Create a httpOnly cookie with the session id
     *
     * @param sessionId              the session
     * @param sessionIdStaticContent the session for the static content cookie
     * @param maxAge                 the maximum allowed age
     */
    private void setupClientRegistryCookie(String sessionId, String sessionIdStaticContent, int maxAge) {
        initializeCookie(ClientRegistrySettings.getInstance().getCookieName(), sessionId,
                ClientRegistrySettings.getInstance().getCookiePath(), ClientRegistrySettings.getInstance().getCookieDomain(), "Session for Client Application Registry",
                maxAge, ClientRegistrySettings.getInstance().getCookieSecure(),
                ClientRegistrySettings.getInstance().getCookieHttpOnly(), ClientRegistrySettings.getInstance().getCookieSameSite());

        initializeStaticCookie("AXCLIENTAPPREGSTATIC", sessionIdStaticContent,
        		CLIENTAPPREG_STATIC_SESSION_COOKIE_PATH, null, CLIENTAPPREG_STATIC_SESSION_COOKIE_DESCRIPTION,
                maxAge, ClientRegistrySettings.getInstance().getCookieSecure(),
                ClientRegistrySettings.getInstance().getCookieHttpOnly(), ClientRegistrySettings.getInstance().getCookieSameSite());
    }

    /**
     * Check if the authenticated user has minimum access to the specified role.
     *
     * @param role the role to check this users access against
     * @return boolean true if so
     */
    public boolean hasMinRole(String role) {
        // Null or empty user role gives false. For example, an admin user asking for resourceowner
        // gets true, and a resourceowner user asking for admin gets false.
        String authenticatedUserrole = getAuthenticatedUser().getRole();

        boolean isAuthenticatedRole = false;
        if ((authenticatedUserrole == null) || (authenticatedUserrole.isEmpty())) {
            return isAuthenticatedRole;
        } else {
            Set<String> userRole = roleTree.get(authenticatedUserrole);

            if (userRole != null) {
                isAuthenticatedRole = userRole.contains(role);
            }
            return isAuthenticatedRole;
        }
    }

    public boolean isAdminUser(){
        return hasMinRole("admin");
    }


    private AuthenticatedUserAttributes authenticate(HttpHeaders headers, String credentialUser, char[] credentialPass) {
        if (this.headers == null) {
            throw webThrowServerError("Authorization required", Response.Status.UNAUTHORIZED);
        } else {
            // Non-null credentials mark a fresh login, which takes precedence over any existing
            // session.
            Pair<String, char[]> credentials = getCredentials(credentialUser, credentialPass);
            boolean freshLogin = (credentials != null);

            if (sessionId != "")
                this.session = SessionManager.getInstance().get(sessionId);
            // With no live session and no credentials, cookies are cleared and userDn is nulled,
            // so the constructor rejects the request.
            if ((session == null || session.hasExpired()) && !freshLogin) {
                //no valid session and no credentials
                credentials = null;
                setupClientRegistryCookie(COOKIEVALUE_FOR_DELETE, COOKIEVALUE_FOR_DELETE, 0);
                this.userDn = null;
            } else {
                //handle session via session cookie name
                if (freshLogin) { 
                    // The old sessions are dropped and new ids are drawn before the password is
                    // checked. A failed login therefore still ends any prior session.
                    logout(); //clear a potential existing session at login
                    this.session = null;
                    sessionId = AbstractStoreAccess.createNewSessionID();
                    sessionIdStaticContent = AbstractStoreAccess.createNewSessionID();
                    // Wraps the password so it is closed when the block exits, whether or not
                    // authentication succeeds.
                    try (SecureString password = new SecureString(credentials.right)) {
                        this.authenticatedUser = new BaseIdentityProvider(headers.getRequestHeaders(), credentials.left, credentials.right).authenticate();
                        this.userDn = this.authenticatedUser.getName();
                        credentialUser = this.userDn;
                    } catch (ForbiddenException fe) {
                        throw webThrowServerError("Invalid user or password", Response.Status.UNAUTHORIZED);
                    }
                }

                //got authentication now create session/cookie content - refresh timeout
                createOrUpdateSession();


                // A fresh login stores the user in the session. On a session-only request, the
                // user is read back and userDn comes from its id.
                if (this.userDn != null)
                    session.putValue("authentication.subject.id", this.authenticatedUser);
                else if (session != null) {
                    this.authenticatedUser = (User) session.getValue("authentication.subject.id");
                    if (this.authenticatedUser != null)
                        this.userDn = this.authenticatedUser.getId();
                    else
                        this.userDn = null;
                }
            }
            AuthenticatedUserAttributes authAttrs = new AuthenticatedUserAttributes();
            authAttrs.setUserDn(this.userDn);

            if (this.authenticatedUser != null)
                this.authenticatedUser.setAuthAttrs(authAttrs);

            return authAttrs;
        }
    }

    /**
     * Generate a session Id and create the session for the user
     */
    private void createOrUpdateSession() {
        // add timeout
    	int maxAge = ClientRegistrySettings.getInstance().getCookieMaxAge();
        // maxAge is in seconds, and multiplying by 1000L keeps the product in long. For example,
        // 1800 gives now + 1,800,000 ms.
        long expiration = System.currentTimeMillis() + maxAge * 1000L;
        if (session == null) {

            // Empty ids get fresh ones, so both cookies always carry a value.
            if (StringUtil.isEmptyOrNull(sessionId)) {
                // create each to set content in sessions for cookies with different paths
                sessionId = AbstractStoreAccess.createNewSessionID();
            }

            if (StringUtil.isEmptyOrNull(sessionIdStaticContent)) {
                sessionIdStaticContent = AbstractStoreAccess.createNewSessionID();
            }
            session = new Session(expiration);
            // The static id is stored in the session so that a later request can restore it at the
            // else branch.
            session.putValue("AXCLIENTAPPREGSTATIC", sessionIdStaticContent);
            session.putValue("http.session.cookie.name", "AXCLIENTAPPREGSTATIC");

        } else {
            session.setExpiryTime(expiration);
            sessionIdStaticContent = (String) session.getValue("AXCLIENTAPPREGSTATIC");
        }
        session.setIsSSOLogin(isSSOLogin);
        // The same session is registered under both ids, so either cookie finds it and logout can
        // remove both.
        SessionManager.getInstance().put(sessionIdStaticContent, session);
        SessionManager.getInstance().put(sessionId, session);
        // The cookie max age matches the session lifetime.
        setupClientRegistryCookie(sessionId, sessionIdStaticContent, maxAge);
    }

    /**
     * Retrieve username and password from authentication header or form parameters.
     *
     * @param formBasedUser the pot. user passed by web form
     * @param formBasedPass the pot. password passed by web form
     * @return Pair&lt;String, char[]&gt;
     */
    private Pair<String, char[]> getCredentials(String formBasedUser, char[] formBasedPass) {
        String authHeader = null;
        // Only the first Authorization header is used.
        List<String> authHeaders = headers.getRequestHeader(HttpHeaders.AUTHORIZATION);

        if (authHeaders != null && authHeaders.size() > 0)
            authHeader = authHeaders.get(0);
        String user = formBasedUser;
        char[] pass = null;

        // A header overrides the form user and ignores the form password. A header that fails to
        // parse nulls the user, and the request is then treated as having no credentials.
        if (authHeader != null) {
            try {
                UsernameAuthN.UserCredentials userCredentials = HttpBasicAuthN.parse(authHeader);
                user = userCredentials.getUsername();
                pass = userCredentials.getPassword();
            } catch (ParseException e) {
                user = null;
                Trace.error("Unexpected exception authenticating. " + e.getMessage());
            }
        } else {
            pass = formBasedPass;
        }

        // Returns null unless both user and password are present.
        return ((user != null) && (pass != null)) ? new Pair<String, char[]>(user, pass) : null;
    }

    private String getValueFromCookie(String cookieKey) {
        Cookie sessionCookie = null;
        Map<String, Cookie> cookies = headers.getCookies();
        if (cookies != null) {
            sessionCookie = cookies.get(cookieKey);
        }

        if (sessionCookie != null) {
            return sessionCookie.getValue();
        }

        // An absent cookie yields "", never null.
        return "";
    }

}
