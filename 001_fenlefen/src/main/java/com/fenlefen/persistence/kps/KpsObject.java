/*
 * Runtime type annotation; KpsStorage takes defstore as the store alias when its constructor gets
 * no alias.
 */
package com.fenlefen.persistence.kps;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface KpsObject {
  String defstore() default "";
  String value() default "";
}
