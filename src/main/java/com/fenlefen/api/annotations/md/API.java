package com.fenlefen.api.annotations.md;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the API that a REST resource class belongs to, and the root it is documented under.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface API {
    String value();

    String root() default "";
}
