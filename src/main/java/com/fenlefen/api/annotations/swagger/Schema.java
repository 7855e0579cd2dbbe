package com.fenlefen.api.annotations.swagger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.ws.rs.core.Response;

import com.fenlefen.api.annotations.md.ResponseCode;

/**
 * The documented schema of a method's response body, for one response code or for the method.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Schema {
    String name() default "";

    boolean forMethod() default false;

    ResponseCode response() default @ResponseCode(Response.Status.OK);

    ModelProperty property() default @ModelProperty("result");

    ModelArray array() default @ModelArray;

    ExternalType ext() default @ExternalType;
}
