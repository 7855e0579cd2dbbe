package com.fenlefen.dwe.http;

import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.trace.Trace;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Scanner;

/** An HTTP Server transaction
 */
public class ServerTransaction extends HTTPTransaction
{
	static {
		// Native methods below need the "HTTP" library loaded first.
		System.loadLibrary("HTTP");
	}

	/**
	 * Package-private; instances wrap a native handle.
	 */
	ServerTransaction(long cookie) { super(cookie); }

	/** Get the URI for this transaction.
	 */
	private native URI getURI() throws URISyntaxException;

	/** Return the Server Name Indication when communicating with TLS.
	 *@return the SNI extension value from the TLS handshake.
	 */
	public native String getSNI();

	/** Get the verb of this request.
	 */
	public native String getVerb();

	/** Get the HTTP version of the request.
	 *@return "1.0" or "1.1", etc.
	 */
	public native String getVersion();

	/** Send a 100 Continue response
	 */
	public void sendContinue()
	{
		sendContinue(null);
	}

	/** Send a 100 Continue response.
	 */
	public native void sendContinue(HeaderSet headers);

	/** Get an argument that's passed on the command line of the
	    associated CGI process
	 */
	public native String getCgiArgument(String arg);

	/** Send a response document to the originator of the transaction.
	 *@param code the HTTP status code to send in the response (200,
	 * 404, etc.).
	 *@param text the returned status text to place after the
	 * response. This should correspond to the status code, but
	 * really, you could send anything you wanted.
	 *@param headers the HTTP response headers to send to the remote
	 * system.
	 *@param body the HTTP body to send in the response. The body
	 * content must not be larger than the size specified in the
	 * "Content-Length" header in the "headers" header set. THis
	 * value may be null.
	 */
	public native void sendResponse(int code, String text, HeaderSet headers, com.fenlefen.mime.Body body, int logPayload);

	/** Get a client transaction.
	 *@return A client transaction object that can be used for making
	 * further downstream requests.
	 */
	public native ClientTransaction getClientTransaction();

	/** Complete a client transaction.
	 */
	public native void endClientTransaction(ClientTransaction ctxn);

	/** Get the value of the cookie with the supplied cookie name
	 */
	public native String getCookie(String name);

	/** Set the cookie with the supplied cookie name
	 */
	public native String setCookie(String value, String domain, String cookie_name, long max_age, String path, boolean makeSecure);

	/** Reset the cookie with the supplied cookie name
	 */
	public native String resetCookie(String domain, String cookie_name, long max_age, String path, boolean makeSecure);


	/** Get the TransactionURI for this Server transaction.
	 * If an improperly encoded URI arrives and the system property
	 * "urlEncodeInvalidQueryStringParamChars" is set, then this system
	 * property will be evaluated to determine the invalid characters.
	 * These invalid characters will be encoded as a part of the URI.
	 *@return the well formed URI after encoding the error URI.
 	 */
	public URI getTransactionURI() throws URISyntaxException {
		// Deal with incorrectly encoded URLs
		URI txnURI = null;
		// If parsing fails, the query values are re-encoded, but only when the system property is
		// non-empty and the input contains '?'; in every other case the original exception is
		// rethrown.
		try {
			// try parsing the URI...
			txnURI = getURI();	
		} catch (URISyntaxException e)
		{
			//get the system property urlEncodeInvalidQueryStringParamChars
			String urlEncodeInvalidQueryStringParamChars = System.getProperty("urlEncodeInvalidQueryStringParamChars");
			//if no system property specified, no encoding attempt
			if ( (urlEncodeInvalidQueryStringParamChars == null) || urlEncodeInvalidQueryStringParamChars.equals("") ) {
				//rethrow the Exception - no change to default
				throw e;
			}
			//there is some character to encode -- lets proceed to encode it
			Trace.debug(e);
			Trace.debug("urlEncodeInvalidQueryStringParamChars="
					+urlEncodeInvalidQueryStringParamChars
					+". URL encode param values containing these characters.");
				
			String rawURI = e.getInput();
			final int startQs = rawURI.indexOf("?");
			if (startQs == -1 || startQs == rawURI.length()) {
				//rethrow the Exception - no querystring in URI
				throw e;
			}

			// e.g. with the property "|", the input "/p?a=x|y&b" becomes "/p?a=x%7Cy&b=". Names
			// are copied as they are, and a pair without a value still gets '='.
			final String parameters = rawURI.substring(startQs + 1);
			rawURI = rawURI.substring(0, startQs+1); // copy scheme, authority, path and
			// question mark over
			final Scanner scanner = new Scanner(parameters);

			scanner.useDelimiter("&");
			boolean first = true;
			while (scanner.hasNext()) {
				final String pair = scanner.next();
				final String[] nameValue = pair.split("=");
				// A pair that is only "=" splits to nothing, and "a=b=c" splits to three parts;
				// both make the original exception be rethrown.
				if (nameValue.length == 0 || nameValue.length > 2) {
					Trace.error("bad querystring parameter: " + pair + " found in " + parameters);
					//rethrow the Exception - bad parameter
					throw e;
				}
				if (!first)
					rawURI += '&';
				rawURI += nameValue[0] + '=';
				if (nameValue.length == 2)
					rawURI += encodeParam(nameValue[1]);
				first = false;
			}
			// The rebuilt string can still fail to parse, in which case the new URISyntaxException
			// propagates.
			txnURI	 = new URI(rawURI);
		} 
		return txnURI;
	}
	
	

	/** Helper function to encode a parameter value for a URI
	 *@return the encoded parameter value
 	 */
	private String encodeParam(String s) {
		final StringBuilder o = new StringBuilder();
		// Only characters listed in the property are percent-encoded; all others are copied
		// unchanged.
		for (final char ch : s.toCharArray()) {
			if (isUnsafe(ch)) {
				try {
					// Each character is encoded on its own as UTF-8. UTF-8 is a required charset,
					// so the catch is never reached.
					o.append(URLEncoder.encode(Character.toString(ch), "UTF-8"));
				} catch (final UnsupportedEncodingException e) {
				}
			} else {
				o.append(ch);
			}
		}
		return o.toString();

	}

	/** Helper function to check if parameter has an unsafe character
	 *@return true if parameter contains an invalid character
 	 */
	private boolean isUnsafe(final char ch) {
		// Reads the property again for every character; it is only called after getTransactionURI
		// has checked that the property is non-empty.
		String urlEncodeInvalidQueryStringParms = System.getProperty("urlEncodeInvalidQueryStringParamChars");
		return (urlEncodeInvalidQueryStringParms.indexOf(ch) >= 0);
		
	}

}
