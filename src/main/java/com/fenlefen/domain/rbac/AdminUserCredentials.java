package com.fenlefen.domain.rbac;

/**
 * The password history of an admin user; the limits come from the admin users' password policy.
 */
public class AdminUserCredentials extends AdminCredentials {
	/** Hashes kept per user (PasswordNotInHistory count). */
	public static int PASSWORD_HISTORY_SIZE = 0;
	/** Seconds a password lives (PasswordLifeTime); 0 or less: forever. */
	public static long PASSWORD_LIFETIME = 0;

	@Override
	protected int getHistorySize() {
		return PASSWORD_HISTORY_SIZE;
	}
}
