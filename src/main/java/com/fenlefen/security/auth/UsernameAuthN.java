/*
 * Holds a client's user name and password exactly as given, with simple presence checks, and
 * builds them through factory methods; the String overload turns the password into a char array
 * and passes null through.
 */
package com.fenlefen.security.auth;

/**
 * Authentication by user name and password.
 */
public abstract class UsernameAuthN {

	/**
	 * A user name and its password as presented by a client.
	 */
	public static class UserCredentials {
		private final String username;
		private final char[] password;

		public UserCredentials(String username, char[] password) {
			this.username = username;
			this.password = password;
		}

		public String getUsername() {
			return username;
		}

		public char[] getPassword() {
			return password;
		}

		public boolean validUsername() {
			// An empty name is invalid, while an empty password array still counts as valid.
			return username != null && !username.isEmpty();
		}

		public boolean validPassword() {
			return password != null;
		}
	}

	public UserCredentials newUserCredentials(String username, char[] password) {
		return new UserCredentials(username, password);
	}

	public UserCredentials newUserCredentials(String username, String password) {
		return newUserCredentials(username, password == null ? null : password.toCharArray());
	}
}
