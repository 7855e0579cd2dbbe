package com.fenlefen.common.apiserver.controller;

import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ServerError;
import com.fenlefen.api.common.SessionSameSiteRule;
import com.fenlefen.circuit.session.Session;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

/**
 * Access of a web user to the client registry through a session: the session ids travel in
 * cookies, and the cookies to set on the response are gathered in {@link #getCookies()}. The
 * controllers come with an installed API manager; without one they are null.
 */
public abstract class AbstractStoreAccess implements IStoreAccess {
	private static final SecureRandom random = new SecureRandom();

	protected HttpHeaders headers;
	protected Session session;
	protected String userDn;
	private final List<String> cookies = new ArrayList<String>();

	public abstract void removeSession();

	/** @return a new random session id */
	public static String createNewSessionID() {
		byte[] id = new byte[32];
		random.nextBytes(id);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(id);
	}

	/** @return the value of the cookie, or a new session id when the request has none */
	public static String getOrCreateCurrentSessionId(HttpHeaders headers, String cookieName) {
		Map<String, Cookie> requestCookies = headers == null ? null : headers.getCookies();
		Cookie cookie = requestCookies == null ? null : requestCookies.get(cookieName);
		return cookie != null && !cookie.getValue().isEmpty() ? cookie.getValue() : createNewSessionID();
	}

	/** @return the error, as a JSON response with the status, to throw */
	protected WebApplicationException webThrowServerError(String message, Response.Status status) {
		ApiError error = new ServerError(message);
		return new WebApplicationException(Response.status(status).entity(new ApiResponse(error)).type(MediaType.APPLICATION_JSON).build());
	}

	protected void initializeCookie(String name, String value, String path, String domain, String comment, int maxAge,
			boolean secure, boolean httpOnly, SessionSameSiteRule sameSite) {
		String cookie = new NewCookie(name, value, path, domain, comment, maxAge, secure, httpOnly).toString();
		cookies.add(sameSite == null || sameSite == SessionSameSiteRule.None ? cookie : cookie + ";SameSite=" + sameSite);
	}

	protected void initializeStaticCookie(String name, String value, String path, String domain, String comment, int maxAge,
			boolean secure, boolean httpOnly, SessionSameSiteRule sameSite) {
		initializeCookie(name, value, path, domain, comment, maxAge, secure, httpOnly, sameSite);
	}

	/** @return the Set-Cookie header values for the response */
	public List<String> getCookies() {
		return cookies;
	}

	@Override
	public CoreDiscoveryController getDiscoveryController() {
		return null;
	}

	@Override
	public CoreOAuthResourceController getOAuthResourceController() {
		return null;
	}

	@Override
	public CoreOAuthController getOAuthController() {
		return null;
	}

	@Override
	public CoreAPIKeyController getApiKeyController() {
		return null;
	}

	@Override
	public CoreOAuthAuthorizationController getOAuthAuthzController() {
		return null;
	}

	@Override
	public BaseApplicationController getApplicationController() {
		return null;
	}
}
