package com.fenlefen.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the operation of a REST resource (on the class) and of its methods; the class name and
 * the method name joined with a dot give the operation that role based access control checks.
 * With prefix, the method's name is put before the path that follows it.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiOperation {
    String value();

    boolean prefix() default false;
}
