package com.fenlefen.api.annotations.md;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * What a REST method returns, by class or by type name, for the API documentation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Returns {
    Class<?> value() default Void.class;

    String type() default "";

    boolean isArray() default false;
}
