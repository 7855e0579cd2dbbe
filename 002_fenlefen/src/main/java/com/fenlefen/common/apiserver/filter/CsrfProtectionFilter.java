package com.fenlefen.common.apiserver.filter;

import com.fenlefen.circuit.session.Session;
import com.fenlefen.circuit.session.SessionManager;
import com.fenlefen.common.util.BooleanUtil;
import com.fenlefen.common.util.CsrfUtil;
import com.fenlefen.dwe.http.ServerTransaction;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides CSRF protection filter.
 * <p>
 * The following approach is used:
 * <ol>
 *   <li> If a request has a Referer header, check that its scheme, host and port match the request URI, unless the
 *   referer or the request path is whitelisted. If the check fails, the request is rejected.
 *   <li> Unless the check is disabled or the request is a GET on a whitelisted path, the CSRF token sent with the
 *   request must match one of the sessions identified by the request cookies. Requests without session cookies and
 *   Mutual SSL requests are passed.
 * </ol>
 * <p>
 * Session is identified using the values of the request cookies.
 * {@link com.fenlefen.dwe.http.ServerTransaction#getRemoteCert()} is used to determine if this is Mutual SSL transaction.
 *
 */
public class CsrfProtectionFilter implements ContainerRequestFilter {

	private static final String REFERER_HEADER = "Referer";

	private static String qualifyInitParam(String propName) {
		return "CsrfProtectionFilterFactory" + "."
				+ propName;	
	}
	
	private static final String REFERER_WHITELIST_INITPARAM = qualifyInitParam("refererWhitelist");
	private static final String PATH_WHITELIST_INITPARAM = qualifyInitParam("pathWhiteList");
	
	private Pattern compileInitPattern(ServletConfig servletCfg, String propName) {
		final String paramVal = servletCfg.getInitParameter(propName);
		final Pattern result;
		if ( null != paramVal ) {
			Trace.debug("Initializing CSRF Protection Filter with " + propName + "=" + paramVal);
			result = Pattern.compile(paramVal);
		} else {
			result = null;
		}
		return result;
	}
	
	/**
	 * Paths of GET requests for which the CSRF token check is bypassed.
	 */
	private static final List<Pattern> CSRF_TOKEN_PATH_WHITELIST = Collections
			.unmodifiableList(getCsrfTokenWhitelistPatterns());
	private final Pattern refererWhitelist;
	private final Pattern pathWhitelist;
    
	private static List<Pattern> getCsrfTokenWhitelistPatterns() {
		List<Pattern> patterns = new ArrayList<>();
		patterns.add(Pattern.compile(
				"/ops/data/[^/]+/[^/]+"));
		patterns.add(Pattern.compile("/ops/entity/[^/]+/[^/]+/[^/]+"));
		patterns.add(Pattern
				.compile("/ops/getdistinctvalues"));
		patterns.add(Pattern
				.compile("/ops/getserviceconfig"));
		patterns.add(Pattern
				.compile("/ops/headers/[^/]+/[^/]+/[^/]+"));
		patterns.add(Pattern
				.compile("/ops/legs/[^/]+"));
		patterns.add(Pattern
				.compile("/ops/performance"));
		patterns.add(Pattern
                .compile("/ops/search"));
		patterns.add(Pattern
                .compile("/ops/showtype/[^/]+"));
		patterns.add(Pattern
				.compile("/ops/stream/[^/]+/[^/]+/[^/]+"));
		patterns.add(Pattern
				.compile("/ops/trace/[^/]+"));
		patterns.add(Pattern
				.compile("/ops/[^/]+/[^/]+/[^/]+/getinfo"));
		patterns.add(Pattern
				.compile("router/service/[^/]+/api/file/save/[^/]+/[^/]+"));
		return patterns;
	}

	/**
	 * The servletCfg provides access to init params defined on either the application
	 * or the servlet (specific to the application). The 'refererWhitelist' and 'pathWhiteList' init params are
	 * compiled into Patterns.
	 */
	public CsrfProtectionFilter(@Context ServletConfig servletCfg) {
		this.refererWhitelist = compileInitPattern(servletCfg, REFERER_WHITELIST_INITPARAM);
		this.pathWhitelist = compileInitPattern(servletCfg, PATH_WHITELIST_INITPARAM);
	}

	private boolean isRefererWhiteListed(String referer) {
		return null != refererWhitelist && refererWhitelist.matcher(referer).find();
	}

	private boolean isPathWhiteListed(String path) {
		return null != pathWhitelist && pathWhitelist.matcher(path).find();
	}

	private boolean isCsrfTokenWhiteListed(String path) {
		for(Pattern pattern : CSRF_TOKEN_PATH_WHITELIST ) {
			if(pattern.matcher(path).find()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {

		if (requestContext.getHeaders().containsKey(REFERER_HEADER)) {
			String referer = requestContext.getHeaderString(REFERER_HEADER);

			if (null == referer || !isRefererCheckOk(requestContext.getUriInfo().getRequestUri(), referer)) {
				Trace.error("CSRF-protection check for referer " + referer + " failed");
				throw new WebApplicationException(Response.Status.BAD_REQUEST);
			}
		}

		if (!isCsrfCheckOk(requestContext)) {
			Trace.error("Session CSRF-protection token check for request "+ requestContext.getMethod() +" - " +requestContext.getUriInfo().getRequestUri()  + " failed");
			throw new WebApplicationException(Response.Status.FORBIDDEN);			
		}
	}
	
	/**
	 * Check that the referer matches the scheme, host and port of the request URI.
	 * 
	 * @param requestUri
	 * @param referer
	 */
	private boolean isRefererCheckOk(URI requestUri, String referer) {
		boolean result = false;

		if (isRefererWhiteListed(referer) 
				|| isPathWhiteListed(requestUri.getPath())) {
			result = true;
		} else {

			try {
				URI refererUri = new URI(referer);

				result = requestUri.getScheme().equals(refererUri.getScheme())
						&& requestUri.getHost().equals(refererUri.getHost())
						&& requestUri.getPort() == refererUri.getPort();

			} catch (URISyntaxException ex) {
				Trace.error("Referer is not a URI", ex);
				result = false;
			} catch (Exception ex) {
				Trace.error("Exception enforcing CSRF Protection Filter. Referer ["
						+ referer + "], request [" + requestUri.toString() + "]", ex);
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Check the CSRF token sent with the request against the sessions identified by the request cookies.
	 * The check can be disabled with the system property com.axway.apimanager.csrf.
	 * 
	 * @param requestContext
	 */
	private boolean isCsrfCheckOk(ContainerRequestContext requestContext) {
		try {
			Trace.verbose("CSRF Token check for request [" +  requestContext.getUriInfo().getAbsolutePath().toString() + "]");

			boolean isCsrfCheckEnabled = BooleanUtil.toBoolean(System.getProperty("com.axway.apimanager.csrf", "true"));

			if (!isCsrfCheckEnabled) {
				Trace.debug("CSRF Token check is disabled");
				return true;
			}

			if (requestContext.getMethod().toUpperCase().equals("GET") &&
					isCsrfTokenWhiteListed(requestContext.getUriInfo().getPath()))	{
				
				Trace.debug("CSRF Token whitelist passed");
				//Pass.
				return true;
			} else {
				Map<String, Cookie> requestCookies = requestContext.getCookies();

				if (requestCookies == null) {
					
					Trace.debug("No cookies found");
					
					return true;
				}

				boolean foundSession = false;
				Session session;

				for (Cookie cookie : requestCookies.values()) {
					session = getSessionFromCookie(cookie);
					foundSession = (session != null) || foundSession;

					if (Trace.isDebugEnabled()) {
						Trace.debug("Found cookie " + cookie.getName() + ", session: " + (session != null));
					}

					if (session != null) {
						String sessionToken = CsrfUtil.extractCsrfTokenFromParams(
								requestContext.getHeaders(),
								requestContext.getUriInfo().getQueryParameters());

						if (CsrfUtil.isCsrfCheckOk(session, sessionToken)) {
							
							if(Trace.isDebugEnabled()) {
								Trace.debug("CSRF Token check passed, session cookie " + cookie.getName());
							}

							return true;
						}
					}
				}

				if (!foundSession) {

					Trace.debug("No session cookies found");

					return true;
				}

				// If this is a Mutual SSL request, allow it
				if (requestCookies.containsKey(SessionManager.userCookieName)
						&& isRequestMutualSSL(requestContext)) {

					Trace.debug("CSRF Token check skipped, detected Mutual SSL");

					if(Trace.isVerboseEnabled()) {
						Trace.verbose("Remote Cert Subject DN: " + ((ServerTransaction) requestContext.getProperty("dwe.servlet.transaction")).getRemoteCert().getSubjectDN().getName());
					}

					return true;
				}

				Trace.error("CSRF Token check failed, request [" +  requestContext.getUriInfo().getAbsolutePath().toString() + "]");

				return false;
			}
		} catch (Exception ex) {
			Trace.error("Exception enforcing CSRF Protection Filter. CSRF Token check failed, request ["
					+  requestContext.getUriInfo().getAbsolutePath().toString() + "]", ex);
			return false;
		}
	}

	/**
	 * Check the request's server transaction to determine if the request is using Mutual SSL.
	 * 
	 * @param requestContext
	 */
	private boolean isRequestMutualSSL(ContainerRequestContext requestContext) {
		Object servletTransactionObj = 
				requestContext.getProperty("dwe.servlet.transaction");
		if (servletTransactionObj != null && servletTransactionObj instanceof ServerTransaction) {
			ServerTransaction servletTransaction = (ServerTransaction) servletTransactionObj;

			return servletTransaction.getRemoteCert() != null;
		} else {
			return false;
		}
	}
	
	/**
	 * Look up the session identified by the cookie value.
	 * @param sessionCookie
	 */
	private Session getSessionFromCookie(Cookie sessionCookie) {
		String sessionId = null;
		Session session = null;

		if (sessionCookie != null) {
			sessionId = sessionCookie.getValue();
			sessionId = sessionId.replaceAll("%3d", "=");
		}

		if (!StringUtils.isBlank(sessionId)) {
			session = SessionManager.getInstance().get(sessionId);
		}

		return session;
	}
}
