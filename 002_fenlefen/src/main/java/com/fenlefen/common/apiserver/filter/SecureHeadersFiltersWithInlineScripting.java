package com.fenlefen.common.apiserver.filter;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;

public class SecureHeadersFiltersWithInlineScripting extends SecureHeadersFilter {
	
	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
		
		super.filter(requestContext, responseContext);
		//Allow scripts from the same origin, inline scripts and scripts from https sources
		setHeader(responseContext, "Content-Security-Policy", "script-src 'self' 'unsafe-inline' https:");
	}
}
