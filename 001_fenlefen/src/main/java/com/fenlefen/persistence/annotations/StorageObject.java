/*
 * Runtime annotation for types with a single flag, splitStore, which is false unless set.
 */
package com.fenlefen.persistence.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StorageObject {
  boolean splitStore() default false;
}
