/*
 * Binds the cache-suppressing response filter to every resource method, because configure
 * registers CacheControlFilter for each method without any condition.
 */
package com.fenlefen.common.apiserver.filter;

import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.ext.Provider;

@Provider
public class CacheControlBindingFeature implements DynamicFeature {

	@Override
	public void configure(ResourceInfo resourceInfo, FeatureContext context) {
		context.register(CacheControlFilter.class);
	}

}
