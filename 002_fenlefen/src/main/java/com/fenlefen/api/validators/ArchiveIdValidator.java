/*
 * Bean Validation check for values annotated ValidArchiveId: a string passes only if it matches
 * the UUID filter rule of one shared StringValidator, and a failure is logged and reported with a
 * fixed message.
 */
package com.fenlefen.api.validators;

import com.axway.defence.util.StringUtil;
import com.axway.defence.validation.FilterRule;
import com.axway.defence.validation.RegexConstant;
import com.axway.defence.validation.StringValidator;
import com.fenlefen.api.validators.annotations.ValidArchiveId;
import com.fenlefen.trace.Trace;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * We expect archiveIds to be a UUID-like string
 */
public class ArchiveIdValidator implements ConstraintValidator<ValidArchiveId, String> {

	private static final StringValidator validator = new StringValidator(new FilterRule(RegexConstant.Sequence.UUID));
	private static final String errorMessage = "Invalid archiveId";

	@Override
	public void initialize(ValidArchiveId hasId) {
	}

	@Override
	public boolean isValid(String archiveId, ConstraintValidatorContext constraintValidatorContext) {
		// Null is mapped to an empty string before matching, so a null archiveId is checked as an
		// empty value instead of being passed on as null.
		if (!validator.validate(StringUtil.emptyStringIfNull(archiveId))) {
			// The context may be null when the method is called directly; then only the false
			// result and the trace line report the failure.
			if (constraintValidatorContext != null) {
				// Disabling the default violation makes the fixed message the only one reported.
				constraintValidatorContext.disableDefaultConstraintViolation();
				constraintValidatorContext.buildConstraintViolationWithTemplate(errorMessage).addConstraintViolation();
			}

			Trace.info("Invalid archiveId: '" + archiveId + "'");
			return false;
		}

		return true;
	}
}
