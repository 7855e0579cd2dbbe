package com.fenlefen.api.servicemanager.model;

import com.fenlefen.trace.Trace;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL encoding in UTF-8 for the path segments and query values of the API's links: a space is
 * written as "%20" ("+" would stay a "+" in a path segment).
 */
public class UTF8Codec {
	public static String encode(String s) {
		// null passes through unchanged.
		if (s == null) return null;
		try {
			return URLEncoder.encode(s, "utf-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			String msg = "Couldn't encode url string: " + s; 
			Trace.error(msg, e);
			throw new RuntimeException(msg);
		}
	}

	public static String decode(String s) {
		// A "+" decodes to a space.
		if (s == null) return null;
		try {
			return URLDecoder.decode(s, "utf-8");
		} catch (UnsupportedEncodingException e) {
			String msg = "Couldn't decode url string: " + s; 
			Trace.error(msg, e);
			throw new RuntimeException(msg);
		}
	}

}
