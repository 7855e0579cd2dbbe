package com.fenlefen.api.annotations.md;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Description in markdown of a REST resource or method, for the API documentation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DescriptionMarkdown {
    String value();
}
