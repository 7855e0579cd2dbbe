/*
 * Checked exception for a rejected identifier; it also carries the characters that are allowed.
 */
package com.fenlefen.kps;

public class BadId extends Exception {
	
	private String validChars;

	public BadId(String msg, String validChars) {
		super(msg);
		this.validChars = validChars;
	}

	public String getValidChars() {
		return validChars;
	}	
}
