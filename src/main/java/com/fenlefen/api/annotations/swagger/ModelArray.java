package com.fenlefen.api.annotations.swagger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A documented array schema whose items are the object or the external type given.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ModelArray {
    String name() default "";

    ModelObject type() default @ModelObject;

    ExternalType ext() default @ExternalType;
}
