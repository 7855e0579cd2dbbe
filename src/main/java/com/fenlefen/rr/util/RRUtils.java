package com.fenlefen.rr.util;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Helpers of the resource repository.
 */
public class RRUtils {
	/**
	 * Makes a URI of a location as configured: a URI as it stands, else a URI with the offending
	 * characters quoted, else the URI of a file path.
	 */
	public static URI toURI(String location) {
		try {
			return new URI(location);
		} catch (URISyntaxException e) {
			int colon = location.indexOf(':');
			try {
				if (colon > 1)
					return new URI(location.substring(0, colon), location.substring(colon + 1), null);
				return new URI(null, location, null);
			} catch (URISyntaxException e2) {
				return new File(location).toURI();
			}
		}
	}
}
