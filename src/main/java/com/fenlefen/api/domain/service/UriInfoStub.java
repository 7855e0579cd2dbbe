/*
 * Implements UriInfo over one URI parsed at construction. Every path, request and base accessor
 * returns that URI or a builder made from it. Segments, parameters and matched lists always come
 * back empty.
 */
package com.fenlefen.api.domain.service;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * The URI information of a call made inside the node manager rather than received over HTTP:
 * every URI is the one given, with no path or query parameters.
 */
public class UriInfoStub implements UriInfo {
	private final URI uri;

	/**
	 * java.net.URI rejects malformed text with URISyntaxException, so a bad string fails here and
	 * not at first use.
	 */
	public UriInfoStub(String uri) throws URISyntaxException {
		this.uri = new URI(uri);
	}

	@Override
	public String getPath() {
		return uri.getPath();
	}

	@Override
	public String getPath(boolean decode) {
		// The decoded path resolves percent escapes and the raw one keeps them: "/a%20b" gives "/a
		// b" decoded and "/a%20b" raw.
		return decode ? uri.getPath() : uri.getRawPath();
	}

	@Override
	public List<PathSegment> getPathSegments() {
		return Collections.emptyList();
	}

	@Override
	public List<PathSegment> getPathSegments(boolean decode) {
		return Collections.emptyList();
	}

	@Override
	public URI getRequestUri() {
		return uri;
	}

	@Override
	public UriBuilder getRequestUriBuilder() {
		// Each call makes a new builder, so changes made through it never alter the stored URI.
		return UriBuilder.fromUri(uri);
	}

	@Override
	public URI getAbsolutePath() {
		return uri;
	}

	@Override
	public UriBuilder getAbsolutePathBuilder() {
		return UriBuilder.fromUri(uri);
	}

	@Override
	public URI getBaseUri() {
		// The base URI is the full request URI, so resolve and relativize work against the whole
		// URI rather than an application root.
		return uri;
	}

	@Override
	public UriBuilder getBaseUriBuilder() {
		return UriBuilder.fromUri(uri);
	}

	@Override
	public MultivaluedMap<String, String> getPathParameters() {
		// Each call returns a new empty map, so entries a caller adds are not seen by later calls.
		return new MultivaluedHashMap<String, String>();
	}

	@Override
	public MultivaluedMap<String, String> getPathParameters(boolean decode) {
		return new MultivaluedHashMap<String, String>();
	}

	@Override
	public MultivaluedMap<String, String> getQueryParameters() {
		return new MultivaluedHashMap<String, String>();
	}

	@Override
	public MultivaluedMap<String, String> getQueryParameters(boolean decode) {
		return new MultivaluedHashMap<String, String>();
	}

	@Override
	public List<String> getMatchedURIs() {
		return Collections.emptyList();
	}

	@Override
	public List<String> getMatchedURIs(boolean decode) {
		return Collections.emptyList();
	}

	@Override
	public List<Object> getMatchedResources() {
		return Collections.emptyList();
	}

	@Override
	public URI resolve(URI other) {
		return uri.resolve(other);
	}

	@Override
	public URI relativize(URI other) {
		return uri.relativize(other);
	}
}
