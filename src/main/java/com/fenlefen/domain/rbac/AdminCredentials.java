package com.fenlefen.domain.rbac;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenlefen.common.crypto.DigestUtils;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * The salted hashes of a secret's current and former values, newest first, and when (seconds
 * since the epoch) it was last changed. How many values are kept is set by the password policy
 * of each kind of credentials.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AdminCredentials implements Cloneable {
	protected List<String> passwordHistory = new ArrayList<String>();
	protected long passwordTimestamp;

	/** @return how many hashes the history keeps; the current one is always kept */
	protected abstract int getHistorySize();

	public List<String> getPasswordHistory() {
		return passwordHistory;
	}

	public void setPasswordHistory(List<String> passwordHistory) {
		this.passwordHistory = passwordHistory;
	}

	public long getPasswordTimestamp() {
		return passwordTimestamp;
	}

	public void setPasswordTimestamp(long passwordTimestamp) {
		this.passwordTimestamp = passwordTimestamp;
	}

	/** @return the salted hash of the current value, or null when none was stored */
	public String currentHashedPassword() {
		return passwordHistory.isEmpty() ? null : passwordHistory.get(0);
	}

	public void storeNewPassword(char[] password) throws GeneralSecurityException {
		storeNewHashedPassword(new String(DigestUtils.createSaltedDigest(password)));
	}

	public void storeNewHashedPassword(String hashedPassword) {
		passwordHistory.add(0, hashedPassword);
		int keep = Math.max(1, getHistorySize());
		while (passwordHistory.size() > keep) {
			passwordHistory.remove(passwordHistory.size() - 1);
		}
		passwordTimestamp = System.currentTimeMillis() / 1000;
	}

	@Override
	public Object clone() {
		try {
			AdminCredentials o = (AdminCredentials) super.clone();
			o.passwordHistory = new ArrayList<String>(passwordHistory);
			return o;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
