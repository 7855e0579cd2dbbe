package com.fenlefen.api.annotations.md;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Description of a REST resource, method or model member, for the API documentation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Description {
    String value();
}
