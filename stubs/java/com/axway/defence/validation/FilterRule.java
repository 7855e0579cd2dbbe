package com.axway.defence.validation;

import java.util.regex.Pattern;

/**
 * Stand-in for the maker's validation rule (served by no registry): the whole input must match the
 * pattern.
 */
public class FilterRule {
	private final Pattern pattern;

	public FilterRule(Pattern pattern) {
		this.pattern = pattern;
	}

	boolean accepts(String input) {
		return pattern.matcher(input).matches();
	}
}
