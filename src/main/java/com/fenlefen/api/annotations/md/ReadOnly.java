package com.fenlefen.api.annotations.md;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a model member that a client cannot set, for the API documentation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ReadOnly {
}
