package com.fenlefen.api.annotations.md;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One-line summary of a REST resource method, for the API documentation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Summary {
    String value();
}
