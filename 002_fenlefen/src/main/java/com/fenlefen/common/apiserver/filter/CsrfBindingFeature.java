/*
 * Decides per resource method whether CsrfProtectionFilter runs: methods annotated CsrfUnprotected
 * or OPTIONS get no filter, and every other method gets it registered.
 */
package com.fenlefen.common.apiserver.filter;

import javax.ws.rs.OPTIONS;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.ext.Provider;

@Provider
public class CsrfBindingFeature implements DynamicFeature {
	
	@Override
	public void configure(ResourceInfo resourceInfo, FeatureContext context) {
		// Each early return leaves the method with no CSRF filter at all, so the order of the two
		// checks does not change the outcome.
		if ( resourceInfo.getResourceMethod().isAnnotationPresent(CsrfUnprotected.class) ) {
			return;
		}
        if (  resourceInfo.getResourceMethod().isAnnotationPresent(OPTIONS.class) ) {
            return;
        }
		
		context.register(CsrfProtectionFilter.class);
	}

}
