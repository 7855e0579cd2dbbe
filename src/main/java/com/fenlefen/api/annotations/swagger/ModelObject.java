package com.fenlefen.api.annotations.swagger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A documented object schema made of the properties listed.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ModelObject {
    ModelProperty[] properties() default {};
}
