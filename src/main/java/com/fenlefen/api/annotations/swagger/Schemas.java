package com.fenlefen.api.annotations.swagger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The documented response schemas of a method.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Schemas {
    Schema[] value();
}
