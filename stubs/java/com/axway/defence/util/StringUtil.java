package com.axway.defence.util;

/**
 * Stand-in for the maker's string helpers (served by no registry).
 */
public class StringUtil {
	public static boolean isEmptyOrNull(String s) {
		return s == null || s.isEmpty();
	}

	public static String emptyStringIfNull(String s) {
		return s == null ? "" : s;
	}
}
