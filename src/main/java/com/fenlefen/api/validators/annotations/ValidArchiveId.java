package com.fenlefen.api.validators.annotations;

import com.fenlefen.api.validators.ArchiveIdValidator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated parameter must be an archive id (a UUID), as checked by ArchiveIdValidator.
 */
@Target({ ElementType.PARAMETER, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ArchiveIdValidator.class)
public @interface ValidArchiveId {
	String message() default "Invalid archiveId";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
