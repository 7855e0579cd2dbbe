package com.fenlefen.api.annotations.md;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The HTTP statuses a REST method answers with, for the API documentation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ResponseCodes {
    ResponseCode[] value();
}
