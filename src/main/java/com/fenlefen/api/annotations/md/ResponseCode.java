package com.fenlefen.api.annotations.md;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.ws.rs.core.Response;

/**
 * An HTTP status a REST method answers with, and what it means, for the API documentation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ResponseCode {
    Response.Status value();

    String description() default "";
}
