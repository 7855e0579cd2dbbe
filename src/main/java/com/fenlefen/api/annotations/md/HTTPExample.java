package com.fenlefen.api.annotations.md;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.ws.rs.core.Response;

/**
 * An example exchange with a REST method, for the API documentation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface HTTPExample {
    Response.Status value();

    String query() default "";

    String pathArgs() default "";

    String requestJSONFile() default "";

    String responseJSONFile() default "";

    String responseJSON() default "";
}
