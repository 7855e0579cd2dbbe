package com.fenlefen.api.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.UriInfo;

public class Version {
	/**
	 * An optional leading "v" followed by two or three dot-separated numbers, where the third part
	 * is a single digit.
	 */
	private static final Pattern pattern = Pattern.compile("v?([0-9]+\\.[0-9]+(?:\\.[0-9])?)");

	/**
	 * Gets the 'version' of the API currently being used from the URI.
	 */
	public static String get(UriInfo uriInfo) {
		return get(uriInfo.getAbsolutePath().getPath());
	}

	/**
	 * Gets the 'version' of the API currently being used from the URI.
	 */
	public static String get(String path) {
		// find() takes the first match anywhere in the path, e.g. "/api/v1.2/x" gives "1.2". No
		// match throws.
		Matcher matcher = pattern.matcher(path);
		if(! matcher.find()) {
			throw new IllegalArgumentException("Path does not match version pattern");
		}
		return matcher.group(1);
	}
}
