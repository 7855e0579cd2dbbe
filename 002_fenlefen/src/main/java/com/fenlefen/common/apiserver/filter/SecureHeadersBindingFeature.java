/*
 * Registers exactly one of two security-header response filters per resource method: the
 * inline-scripting variant when the method carries EnableInlineScripting, otherwise the stricter
 * SecureHeadersFilter.
 */
package com.fenlefen.common.apiserver.filter;

import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.ext.Provider;

@Provider
public class SecureHeadersBindingFeature implements DynamicFeature {
	
	@Override
	public void configure(ResourceInfo resourceInfo, FeatureContext context) {
		
		if ( !resourceInfo.getResourceMethod().isAnnotationPresent(EnableInlineScripting.class) ) {
			
			context.register(SecureHeadersFilter.class);
		} else {
			context.register(SecureHeadersFiltersWithInlineScripting.class);
		}
	}

}
