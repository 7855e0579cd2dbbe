package com.fenlefen.common.util;

import java.security.SecureRandom;
import java.util.Base64;

import javax.ws.rs.core.MultivaluedMap;

import com.fenlefen.circuit.session.Session;
import com.fenlefen.circuit.session.SessionManager;

/**
 * CSRF tokens of sessions. A session's token is made once, kept in the session, and sent by the
 * client in the CSRF-Token header or query parameter of each request.
 */
public class CsrfUtil
{
    private static final String NAME = "CSRF-Token";
    private static final String SESSION_KEY = "csrf.token";
    private static final SecureRandom random = new SecureRandom();

    private CsrfUtil()
    {
    }

    /**
     * @param sessionId the value of the session cookie
     * @return the token of that session, or null when there is no such session
     */
    public static String createCsrfToken(String sessionId)
    {
        if (sessionId == null)
            return null;
        Session session = SessionManager.getInstance().get(sessionId);
        if (session == null)
            return null;
        synchronized (session)
        {
            String token = (String) session.getValue(SESSION_KEY);
            if (token == null)
            {
                byte[] b = new byte[24];
                random.nextBytes(b);
                token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
                session.putValue(SESSION_KEY, token);
            }
            return token;
        }
    }

    /** The token of the request: the CSRF-Token header, else the CSRF-Token query parameter. */
    public static String extractCsrfTokenFromParams(MultivaluedMap<String, String> headers, MultivaluedMap<String, String> queryParameters)
    {
        String token = headers == null ? null : headers.getFirst(NAME);
        if (token == null && queryParameters != null)
            token = queryParameters.getFirst(NAME);
        return token;
    }

    /** Whether the token is the one made for the session. */
    public static boolean isCsrfCheckOk(Session session, String token)
    {
        return token != null && token.equals(session.getValue(SESSION_KEY));
    }
}
