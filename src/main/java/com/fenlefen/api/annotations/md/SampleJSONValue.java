package com.fenlefen.api.annotations.md;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Sample value of a model member written as JSON, for the API documentation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SampleJSONValue {
    String value();
}
