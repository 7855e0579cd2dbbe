/*
 * Runtime marker with no settings; KpsStorage's one-argument constructor passes it as the field
 * annotation.
 */
package com.fenlefen.persistence.kps;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface KpsField {
}
