/*
 * Response filter that sets fixed security headers on each response it is bound to, forbidding
 * framing and MIME sniffing and allowing no content source by default.
 */
package com.fenlefen.common.apiserver.filter;

import java.io.IOException;
import java.util.Arrays;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

public class SecureHeadersFilter implements ContainerResponseFilter {

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
		
		setHeader(responseContext, "X-Frame-Options", "DENY");
		setHeader(responseContext, "X-Content-Type-Options", "nosniff");
		setHeader(responseContext, "X-XSS-Protection", "1; mode=block");
		setHeader(responseContext, "Content-Security-Policy", "default-src 'none'");
	}

	/**
	 * Protected so a subclass can call it after super.filter. Because an existing header is
	 * replaced with a single value, the later call wins, as when the inline-scripting subclass
	 * overwrites Content-Security-Policy.
	 */
	protected void setHeader(ContainerResponseContext responseContext, String headerName, String value) {

		if (responseContext.getHeaders().containsKey(headerName)) {
			responseContext.getHeaders().replace(headerName, Arrays.asList(value));
		} else {
			responseContext.getHeaders().add(headerName, value);
		}
	}
}
