package com.fenlefen.rr;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.Properties;

/**
 * Retrieves resources from their URLs, a relative location taken against the referring one.
 */
public class DefaultContentRetriever {
	public RemoteResource getResource(URI context, URI uri, Properties connectionDetails) {
		URI absolute = (context != null && !uri.isAbsolute()) ? context.resolve(uri) : uri;
		try (InputStream in = absolute.toURL().openStream()) {
			return new RemoteResource(absolute, in.readAllBytes(), null);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot retrieve " + absolute, e);
		}
	}
}
