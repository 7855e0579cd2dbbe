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

/**
 * Java side of a native server transaction. The native methods come from the HTTP library, which
 * is loaded when the class initialises.
 */
public class ServerTransaction extends HTTPTransaction {
    static {
        System.loadLibrary("HTTP");
    }

    ServerTransaction(long cookie) {
        super(cookie);
    }

    private native java.net.URI getURI () throws URISyntaxException;
    public native String getSNI ();
    public @Deprecated native String getVerb ();
    /**
     * Same result as getVerb, without the deprecated name.
     */
    public String getMethod () { return (getVerb ()); };

    public native String getVersion ();
    public native String getSeenPeerVersion ();
    public native String getRequestURI ();
    public native String getHost ();
    public native HeaderSet getOutputHeaders ();

    public void sendContinue() throws IOException {
        sendContinue(null);
    }

    /**
     * Sends HTTP/1.1 100 Continue response to the client.
     * @param headers additional headers to include in HTTP/1.1 100 Continue response or null if no additional headers need to be sent
     * @throws IOException
     */
    public native void sendContinue(HeaderSet headers) throws IOException;

    public native String getCgiArgument (String arg);
    /**
     * Get value of the specified query parameter.
     * @param arg name of query parameter
     * @return value of the query parameter
     */
    public String getQueryParam(final String arg) {
    	// Delegates to the native getCgiArgument.
    	return getCgiArgument(arg);
    }
    
    public void sendResponse (int responseCode,
            String responseText, HeaderSet responseHeaders,
            Body responseBody, int flags) throws IOException {
        try {
            // The status text goes out as ISO-8859-1 bytes. Characters outside that set become
            // '?', and a null text throws NullPointerException.
            sendResponseN(responseCode, responseText.getBytes("ISO-8859-1"),
                    responseHeaders, responseBody, flags);
        } catch (UnsupportedEncodingException use) {
            // ISO-8859-1 is a standard charset in every JVM, so this branch is not expected to
            // run.
            throw new IOException("ISO-8859 support is mandatory");
        }
    }

    private native void sendResponseN (int responseCode,
            byte[] responseBytes, HeaderSet responseHeaders,
            Body responseBody, int flags) throws IOException;

    public native ClientTransaction getClientTransaction ();
    public native void endClientTransaction (ClientTransaction ct);
    
    public native String getCookie (String name);

    /**
     *  Returns new value of a cookie or <code>null</code> in case of error.
     */
    public native String setCookie (String name, String value,
                                    String path, long maxAge,
                                    String domain,
                                    boolean secure,
                                    boolean httpOnly);

    /**
     *  Returns new value of a cookie (with an empty value) or <code>null</code> in case of error.
     */
    public native String resetCookie (String name, String path, long maxAge,
                                      String domain, boolean secure,
                                      boolean httpOnly);
    
    public native void doCORS (String input, String ctx);
    
    public URI getTransactionURI() throws URISyntaxException {
    	  URI txnURI;
        try {
          	txnURI = getURI();
        } catch (URISyntaxException e) {
          	// A request URI that fails to parse is rebuilt only when this property lists
          	// characters. Unset or empty means the original exception is rethrown.
          	String urlEncodeInvalidQueryStringParamChars = System.getProperty("urlEncodeInvalidQueryStringParamChars");
          	if (urlEncodeInvalidQueryStringParamChars == null || urlEncodeInvalidQueryStringParamChars.equals("")) {
          		throw e;
          	}
          	
          	Trace.debug(e);
          	Trace.debug("urlEncodeInvalidQueryStringParamChars="+urlEncodeInvalidQueryStringParamChars+". URL encode param values containing these characters.");
          	
          	String raw_uri = e.getInput();
          	// With no '?' there are no parameter values to encode, so the original exception
          	// stands.
          	int startQs = raw_uri.indexOf("?");
          	if (startQs == -1 || startQs == raw_uri.length())
          		throw e;

          	// raw_uri keeps everything up to and including '?'; parameters holds the rest.
          	String parameters = raw_uri.substring(startQs + 1);
          	raw_uri = raw_uri.substring(0, startQs+1);
          	
          	Scanner spParams = new Scanner(parameters);
            spParams.useDelimiter("&");
            boolean first = true;
          	while (spParams.hasNext()) {
          		String pair = spParams.next();
          		// Split at the first '=' only, so the value keeps any further '=' characters, such as
          		// base64 padding: "a=b==" gives "a" and "b==", and "a=" gives "a" and "".
          		String[] nv = pair.split("=", 2);
          		
          		if (!first) {
          			raw_uri += '&';
          		}
          		// Names are copied unencoded and only values are encoded. Every pair gains '=', so
          		// "flag" becomes "flag=".
          		raw_uri = raw_uri + nv[0] + '=';
          		if ((nv.length == 2)) {          		  
          		  raw_uri += encodeParam(nv[1]);
          		}
          		
          		first = false;
          	}
          	// This can still throw URISyntaxException if the path or a name holds invalid
          	// characters.
          	txnURI = new URI(raw_uri);
        }  	
        
        return txnURI;
    }
    
    /**
     * Percent-encodes, as UTF-8, only the characters listed in the property; for example '|'
     * becomes "%7C". A listed space becomes '+'. UTF-8 is always supported, so the empty catch is
     * not reached.
     */
    private String encodeParam(String input) {
      StringBuilder o = new StringBuilder();
      for(char ch : input.toCharArray()) {
        if (isUnsafe(ch)) {
          try {
            o.append(URLEncoder.encode(Character.toString(ch), "UTF-8"));
          } catch (UnsupportedEncodingException e) {         
          }
        } else {
          o.append(ch);
        }
      }
      return o.toString();
    }
    
    private boolean isUnsafe(char ch) {
      // Reads the same property that getTransactionURI already found non-empty.
      String urlEncodeInvalidQueryStringParms = System.getProperty("urlEncodeInvalidQueryStringParamChars");
      return urlEncodeInvalidQueryStringParms.indexOf(ch) >= 0;
    }
}
