package com.fenlefen.api.annotations.swagger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A schema taken from a Java type: the class named, or the method's return type.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ExternalType {
    Class<?> value() default Void.class;

    boolean useMethodReturnType() default false;
}
