package com.fenlefen.api.annotations.md;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The class whose sample stands for a model member, for the API documentation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SampleClass {
    Class<?> value();

    boolean isArray() default false;
}
