package com.fenlefen.domain.rbac;

/**
 * The history of a group's or a node manager's passphrase; the limits come from the passphrase
 * policy.
 */
public class AdminSystemCredentials extends AdminCredentials {
	/** Hashes kept per passphrase (PasswordNotInHistory count). */
	public static int PASSWORD_HISTORY_SIZE = 0;
	/** Seconds a passphrase lives (PasswordLifeTime); 0 or less: forever. */
	public static long PASSWORD_LIFETIME = 0;

	@Override
	protected int getHistorySize() {
		return PASSWORD_HISTORY_SIZE;
	}
}
