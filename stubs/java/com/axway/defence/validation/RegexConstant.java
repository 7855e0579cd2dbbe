package com.axway.defence.validation;

import java.util.regex.Pattern;

/**
 * Stand-in for the maker's input validation patterns (served by no registry).
 */
public class RegexConstant {
	public static class Sequence {
		public static final Pattern UUID = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
	}
}
