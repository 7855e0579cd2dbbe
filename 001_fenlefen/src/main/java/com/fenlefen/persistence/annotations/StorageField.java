/*
 * Runtime annotation for fields or methods carrying per-member storage settings. Read and modify
 * default to true, and the converter defaults are NonemptyStringConverter for fromJava and
 * IdentityConverter for fromStorage.
 */
package com.fenlefen.persistence.annotations;

import com.fenlefen.persistence.FieldConverter;
import com.fenlefen.persistence.IdentityConverter;
import com.fenlefen.persistence.NonemptyStringConverter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface StorageField {
  boolean read() default true;
  boolean modify() default true;
  Class<? extends FieldConverter> fromJava() default NonemptyStringConverter.class;
  Class<? extends FieldConverter> fromStorage() default IdentityConverter.class;
  String value() default "";
  Class<?>[] persistFor() default {};
}
