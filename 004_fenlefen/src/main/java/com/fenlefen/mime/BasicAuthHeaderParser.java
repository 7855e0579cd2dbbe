/*
 * Turns a Basic Authorization header value into user credentials by trimming it, checking that its
 * scheme is "Basic", base64-decoding the rest and splitting the decoded text at its first colon
 * into username and password.
 */
package com.fenlefen.mime;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.base64.Decoder;
import com.fenlefen.security.auth.HttpAuthN;
import com.fenlefen.security.auth.HttpBasicAuthN;
import com.fenlefen.security.auth.UsernameAuthN;
import com.fenlefen.trace.Trace;

import java.text.ParseException;

import org.apache.commons.lang.StringUtils;

/**
 * HeaderParser for Authorization (Basic)
 */
public class BasicAuthHeaderParser extends HeaderParser
{
    public BasicAuthHeaderParser()
    {
        super("Authorization");
    }

    @Override
    public UsernameAuthN.UserCredentials parse(String basicAuthHeader) throws ParseException
    {
        // Null, empty or whitespace-only input is rejected before any decoding, using the same
        // message as the missing-colon case.
        if (StringUtils.isBlank(basicAuthHeader))
        	throw new ParseException("Authorization header malformed: Must contain literal ':'", 0);

        basicAuthHeader = basicAuthHeader.trim();

        int length;
		try
		{
			length = HttpAuthN.checkAuthNMethod(basicAuthHeader, "Basic");
		} catch (FenlefenException e)
		{
			Trace.error(e.getMessage());
			throw new ParseException(e.getMessage(), 0);
		}
        String base64UserPassword = basicAuthHeader.substring(length + "Basic".length()).trim();

        // The decoded bytes become text in the platform default charset, so non-ASCII credentials
        // depend on the runtime's settings.
        final String userPassword = new String(Decoder.decode(base64UserPassword));
        
        final int firstIndex = userPassword.indexOf(':');
        if (firstIndex == -1)
        {
        	final String message = "Authorization header malformed: Must contain literal ':'";
        	Trace.error(message);
        	throw new ParseException(message, 0);
        }
        // Splitting at the first colon lets the password contain colons: "bob:a:b" gives user
        // "bob" and password "a:b", and ":pw" gives an empty username.
        return new HttpBasicAuthN().newUserCredentials(userPassword.substring(0, firstIndex), userPassword.substring(firstIndex + 1));
    }

}
