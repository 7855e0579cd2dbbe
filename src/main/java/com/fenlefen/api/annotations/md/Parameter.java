package com.fenlefen.api.annotations.md;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A parameter of a REST method, for the API documentation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Parameter {
    enum Type { path, query, body, form }

    String value() default "";

    Type type() default Type.query;

    String dataType() default "string";

    String description() default "";

    boolean required() default true;

    boolean multiple() default false;
}
