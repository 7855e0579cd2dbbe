package com.fenlefen.security.password;

import java.util.ArrayList;
import java.util.List;

/**
 * A password (or passphrase) change to check against a password policy: the old and new values,
 * whose they are, the salted hashes of the former values (newest first) and when (seconds since
 * the epoch) it was last changed.
 */
public class PasswordValidateRequest {
	public char[] oldPassword;
	public char[] newPassword;
	public String userName;
	public List<String> hashedPasswordHistory = new ArrayList<String>();
	public long lastPasswordModificationTimestamp;

	public PasswordValidateRequest(char[] oldPassword, char[] newPassword, String userName) {
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
		this.userName = userName;
	}

	public PasswordValidateRequest(char[] oldPassword, char[] newPassword, String userName,
			long lastPasswordModificationTimestamp, List<String> hashedPasswordHistory) {
		this(oldPassword, newPassword, userName);
		this.lastPasswordModificationTimestamp = lastPasswordModificationTimestamp;
		this.hashedPasswordHistory = hashedPasswordHistory;
	}
}
