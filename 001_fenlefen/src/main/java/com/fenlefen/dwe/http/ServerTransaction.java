/*
 * Exposes the server side of an HTTP exchange, mostly through native methods bound to the handle
 * given to the constructor, with a few Java wrappers around them. The main Java logic is in
 * getTransactionURI. It asks the native layer for the request URI. If that URI does not parse and
 * the system property urlEncodeInvalidQueryStringParamChars is non-empty, it percent-encodes the
 * listed characters in each query value and parses again. sendResponse passes the reason text to
 * the native sender as ISO-8859-1 bytes.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Scanner;

public class ServerTransaction extends HTTPTransaction
{
    private native URI getURI() throws URISyntaxException;
    public native String getSNI();

    /**
     * This methods is deprecated in favour of {@link #getMethod()}
     */
    @Deprecated
    public native String getVerb();

    /**
     * Delegates to the deprecated getVerb, so callers can switch to this name without any change
     * in behaviour.
     */
    public String getMethod() {
        return getVerb();
    }

    public native String getVersion();
    public native String getRequestURI();

    public void sendContinue() throws java.io.IOException
    {
        // Same as sendContinue(HeaderSet), but with no header set supplied.
        sendContinue(null);
    }

    public native void sendContinue(HeaderSet hs) throws java.io.IOException;
    public native String getCgiArgument(String n);

    public String getQueryParam(String n) {
        return getCgiArgument(n);
    }

    /**
     * The reason phrase crosses to native code as ISO-8859-1 bytes. The checked encoding exception
     * becomes an IOException, so callers handle only one failure type.
     */
    public void sendResponse(int responseCode, String responseText, HeaderSet hs, Body output, int flags) throws java.io.IOException
    {
        try
        {
            sendResponseN(responseCode, responseText.getBytes("ISO-8859-1"), hs, output, flags);
        } catch (UnsupportedEncodingException use)
        {
            throw new java.io.IOException("ISO-8859 support is mandatory");
        }
    }

    private native void sendResponseN(int responseCode, byte[] responseTextISO88591, HeaderSet hs, Body output, int flags) throws java.io.IOException;
    public native ClientTransaction getClientTransaction();
    public native void endClientTransaction(ClientTransaction ct);
    public native String getCookie(String n);
	public native String setCookie(String name, String value, String path, long maxage, String domain, boolean secure, boolean http_only);
	public native String resetCookie(String name, String path, long maxage, String domain, boolean secure, boolean http_only);
	public native void doCORS(String enable, String methods);

	/**
	 * Example with the property set to a single space: "/a?x=1 2&y" fails to parse and is rebuilt
	 * as "/a?x=1+2&y=". The space becomes "+" through URLEncoder, and the bare name "y" gains an
	 * "=".
	 */
	public URI getTransactionURI() throws URISyntaxException {
		URI txnURI = null;

		try {
			txnURI = getURI();
		} catch(URISyntaxException e) {
			String urlEncodeInvalidQueryStringParamChars = System.getProperty("urlEncodeInvalidQueryStringParamChars");
			if (urlEncodeInvalidQueryStringParamChars != null && ! urlEncodeInvalidQueryStringParamChars.equals("")) {
				Trace.debug(e);
				Trace.debug("urlEncodeInvalidQueryStringParamChars="+urlEncodeInvalidQueryStringParamChars+". URL encode param values containing these characters.");
				String rawURI = e.getInput();
				int startQs = rawURI.indexOf("?");

				// Only query values are rewritten, so a URI with no '?' cannot be repaired and the
				// original exception is rethrown.
				if (startQs == -1 || startQs == rawURI.length()) {
					throw e;
				}

				// The '?' stays in rawURI and the path before it is copied unchanged. A trailing
				// '?' yields no pairs, so rawURI just ends in '?'.
				String parameters = rawURI.substring(startQs+1);
				rawURI = rawURI.substring(0,startQs+1);
				Scanner scanner = new Scanner(parameters);
				scanner.useDelimiter("&");
				boolean first = true;
				while (scanner.hasNext()) {
					String pair = scanner.next();
					// The pair is split at the first '=' only, so the value keeps any further '='
					// characters, such as base64 padding. "a=" is rebuilt as "a=".
					String[] nameValue = pair.split("=", 2);
					if (!first) {
						rawURI += '&';
					}
					// Names are copied as they are, and a pair without '=' still gets one
					// appended.
					rawURI += nameValue[0] + '=';
					if (nameValue.length == 2) {
						rawURI += encodeParam(nameValue[1]);
					}
					first = false;
				}

				// If the rebuilt string is still invalid, the URISyntaxException from this
				// constructor propagates to the caller.
				txnURI = new URI(rawURI);

			} else {
				throw e;
			}
		}

		return txnURI;
	}

	/**
	 * Only characters listed in the property are encoded, each one separately as UTF-8. For
	 * example, a space becomes "+" and a non-ASCII character becomes its multi-byte %XX sequence.
	 */
	private String encodeParam(String s) {
		StringBuilder o = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (isUnsafe(ch)) {
				try {
					o.append(URLEncoder.encode(Character.toString(ch), "UTF-8"));
				} catch(UnsupportedEncodingException x) {
					//at least we tried
				}
            }
            else o.append(ch);
        }
		return o.toString();
    }

    private boolean isUnsafe(char ch) {
        // The property is read again for each character. This is only reached from
        // getTransactionURI, after the property has been checked to be non-empty.
        String urlEncodeInvalidQueryStringParms = System.getProperty("urlEncodeInvalidQueryStringParamChars");
        return urlEncodeInvalidQueryStringParms.indexOf(ch) >= 0;
    }

    /**
     * p is the native handle, which Transaction stores in cookie for use by the native methods.
     */
    ServerTransaction(long p)
    {
        super(p);
    }

    static
    {
        // Loads the native library so that it is in place before any native method of the class
        // runs.
        System.loadLibrary("HTTP");
    }
}
