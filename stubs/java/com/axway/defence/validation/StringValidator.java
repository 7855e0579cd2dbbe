package com.axway.defence.validation;

/**
 * Stand-in for the maker's string validator (served by no registry): accepts input that its rule
 * accepts; null is refused.
 */
public class StringValidator {
	private final FilterRule rule;

	public StringValidator(FilterRule rule) {
		this.rule = rule;
	}

	public boolean validate(String input) {
		return input != null && rule.accepts(input);
	}
}
