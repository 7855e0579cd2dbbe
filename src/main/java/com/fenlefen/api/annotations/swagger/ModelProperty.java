package com.fenlefen.api.annotations.swagger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A named property of a documented schema, with its JSON type.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ModelProperty {
    enum Type { STRING, NUMBER, INTEGER, BOOLEAN, ARRAY }

    String value();

    Type type() default Type.STRING;
}
