/*
 * Response filter that marks each response it is bound to as non-cacheable. It writes three
 * headers, one aimed at HTTP/1.1 clients, one at HTTP/1.0 clients and one at proxies, each through
 * a helper that overwrites rather than appends.
 */
package com.fenlefen.common.apiserver.filter;

import java.io.IOException;
import java.util.Arrays;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

public class CacheControlFilter implements ContainerResponseFilter {

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {

		// HTTP/1.1
		setCacheHeader(responseContext, "Cache-Control", "no-cache, no-store, must-revalidate");
		// HTTP/1.0
		setCacheHeader(responseContext, "Pragma", "no-cache");
		// Proxies
		setCacheHeader(responseContext, "Expires", "0");
	}

	private void setCacheHeader(ContainerResponseContext responseContext, String headerName, String value) {

		// A header the resource already set is replaced by a one-element list, so the response
		// ends up with exactly one value for it rather than a second one beside the old.
		if (responseContext.getHeaders().containsKey(headerName)) {
			responseContext.getHeaders().replace(headerName, Arrays.asList(value));
		} else {
			responseContext.getHeaders().add(headerName, value);
		}
	}
}
