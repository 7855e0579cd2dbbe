package com.fenlefen.api.annotations.md;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The parameters of a REST method, for the API documentation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Parameters {
    Parameter[] value();
}
