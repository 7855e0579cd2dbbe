package com.fenlefen.runtime.interfaces;

import org.glassfish.jersey.uri.UriTemplate;

import java.util.Map;

/**
 * The outcome of matching a presented path against a path template.
 */
public interface HttpPathMatchResult {
    boolean matchesTemplate();

    Map<String, String> getTemplateVariableToValue();

    UriTemplate getPathTemplate();
}
