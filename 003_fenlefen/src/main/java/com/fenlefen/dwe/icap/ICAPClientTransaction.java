/*
 * Client side of an ICAP exchange, built on HTTPTransaction, with construction, sending and
 * response reading done natively. The Java sendRequest builds the ICAP URI, adds the global
 * headers as ICAP headers, and splits the message headers into encapsulated ones and hop-by-hop
 * ones. It then appends the body headers, computes the Encapsulated header and hands everything to
 * the native sendRequest; readResponse then yields an ICAPResponse.
 */
package com.fenlefen.dwe.icap;

import com.fenlefen.dwe.CachedConnection;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.http.HTTPTransaction;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Map;

public class ICAPClientTransaction extends HTTPTransaction
{
	/**
	 * Creates the native transaction for the connection and correlation id and returns the handle
	 * the constructor passes to super.
	 */
	private native static long nativeConstruct(CachedConnection con, CorrelationID corid);
	public native void dispose();
	public native void sendRequest(String verb, String uri, String version,
								   String requestLine, Body body);
	public native ICAPResponse readResponse();
	public native void setOptions(); 
	public native void setMessageHeader(String name, String value);
	public native String getVerb();
	public native URI getURI() throws URISyntaxException;
	
	public static String ICAP_SCHEME = "icap";
	public static String ICAP_MODE_REQMOD = "REQMOD";
	public static String ICAP_MODE_RESPMOD = "RESPMOD";
	public static String ICAP_VERB_OPTIONS = "OPTIONS";
	/**
	 * The ICAP verbs for request and response modification are the same strings as the mode names.
	 */
	public static String ICAP_VERB_REQMOD = ICAP_MODE_REQMOD;
	public static String ICAP_VERB_RESPMOD = ICAP_MODE_RESPMOD;
	public static String ICAP_DEFAULT_VERSION = "1.0"; 
	public static String ICAP_HEADER_REQHDR = "req-hdr";
	public static String ICAP_HEADER_RESHDR = "res-hdr";
	public static String ICAP_HEADER_REQBODY = "req-body";
	public static String ICAP_HEADER_RESBODY = "res-body";
	public static String ICAP_HEADER_OPTBODY = "opt-body";
	public static String ICAP_HEADER_NULLBODY = "null-body";
	
	protected ICAPClientTransaction(long cookie)
	{
		super(cookie);
	}
	
	public ICAPClientTransaction(CachedConnection con, CorrelationID corid)
	{
		super(nativeConstruct(con, corid));
	}
	
	public void sendRequest(String mode, String verb, String hostname, String port, String service,
			 				String version, HeaderSet headers, String requestLine,
			 				HeaderSet messageHeaders, Body body) throws Exception {
	
		// port is parsed as an integer and throws NumberFormatException if it is not one.
		// With a host given, service must start with '/', or URI throws URISyntaxException.
		URI uri = new URI(ICAP_SCHEME, null, hostname, Integer.parseInt(port), service, null, null);
		
		// Add in any (global) headers first
		for (Map.Entry<String, HeaderSet.HeaderEntry> entry : headers.entrySet()) {
			// Each value of a global header is set as a separate ICAP-level header.
			String name = entry.getKey();
			ArrayList<HeaderSet.Header> headerValues = entry.getValue();
			for (HeaderSet.Header value : headerValues) {
				setHeader(name, value.toString());
			}
		}		
		// If messageHeaders is null, none will be added below.
		//
		if (null != messageHeaders) {
			// Iterate over a copy, since hop-by-hop headers are removed
			// from messageHeaders and sent as ICAP headers instead.
			HeaderSet messageHeadersCopy = new HeaderSet(messageHeaders);
			for (Map.Entry<String, HeaderSet.HeaderEntry> entry : messageHeadersCopy.entrySet()) {
				String name = entry.getKey();
				ArrayList<HeaderSet.Header> headerValues = entry.getValue();
				for (HeaderSet.Header value : headerValues) {
					// Hop-by-hop headers leave the encapsulated message and go on the ICAP request
					// instead, so they do not count toward the header length computed below.
					if (!isHopByHopHeader(name)) {
						setMessageHeader(name, value.toString());
					} else {
						setHeader(name, value.toString());
						messageHeaders.remove(name);
					}
				}
			}
		    if (null != body) {
				HeaderSet h = body.getHeaders();
				for (Map.Entry<String, HeaderSet.HeaderEntry> entry : h.entrySet()) {
					String name = entry.getKey();
					ArrayList<HeaderSet.Header> headerValues = entry.getValue();
					for (HeaderSet.Header value : headerValues) {
						// Body headers are added to messageHeaders so that getHeadersLength below
						// includes them; when messageHeaders is null, body headers are not sent.
						messageHeaders.addHeader(name, value.toString());
						setMessageHeader(name, value.toString());
					}
				}			
		    }
		}

		// Build the Encapsulated header from the encapsulated sections and their offsets.
		String bodyHeader = ICAP_HEADER_NULLBODY;

		if (null != body) {
			// Any mode other than REQMOD is treated as response modification.
			bodyHeader = mode.equals(ICAP_MODE_REQMOD) ? ICAP_HEADER_REQBODY : ICAP_HEADER_RESBODY;
		}

		StringBuilder encapsulated = new StringBuilder();
		
		if (null == messageHeaders) {
			// With no encapsulated headers the body section starts at offset zero, for example
			// "req-body=0" or "null-body=0".
			encapsulated.append(bodyHeader + "=0");
		} else {
			encapsulated.append((mode.equals(ICAP_MODE_REQMOD) ? ICAP_HEADER_REQHDR : ICAP_HEADER_RESHDR) + "=0, ");
			// Adds two bytes for the CRLF that ends the header block, and the request line's
			// length plus its own CRLF; for example, headers of 100 and request line "GET /
			// HTTP/1.1" give 100+2+14+2=118, so "req-hdr=0, req-body=118".
			int headerLength = messageHeaders.getHeadersLength() + 2;
			if (null != requestLine) {
				headerLength += requestLine.length() + 2;
			}
			encapsulated.append(bodyHeader + "=" + Integer.toString(headerLength));
		}

		// Set before the native send so the header goes out with the request.
		setHeader("Encapsulated", encapsulated.toString());

		sendRequest(verb, uri.toString(), version, requestLine, body);
	}
	
	private boolean isHopByHopHeader(String name) {
		// Names are compared case-insensitively against the fixed list of connection-level
		// headers.
		if (name.equalsIgnoreCase("Connection") ||
			name.equalsIgnoreCase("Keep-Alive") ||
			name.equalsIgnoreCase("Proxy-Authenticate") ||
			name.equalsIgnoreCase("Proxy-Authorization") ||
			name.equalsIgnoreCase("TE") ||
			name.equalsIgnoreCase("Trailers") ||
			name.equalsIgnoreCase("Transfer-Encoding") ||
			name.equalsIgnoreCase("Upgrade")) {
			return true;
		}
		return false;
	}
}
