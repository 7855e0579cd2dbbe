/*
 * Applies the shared password policy to admin users by writing into the static history size and
 * lifetime on AdminUserCredentials. It keeps the largest history size and the shortest lifetime
 * seen since the last reset.
 */
package com.fenlefen.api.adminusers;

import com.fenlefen.api.common.AbstractPasswordPolicy;
import com.fenlefen.domain.rbac.AdminUserCredentials;

final class AdminUsersPasswordPolicy extends AbstractPasswordPolicy {
	
	AdminUsersPasswordPolicy() {
		super(false);
	}
	
	@Override
	protected void checkPasswordHistorySize(int historySize) {
		if(historySize > AdminUserCredentials.PASSWORD_HISTORY_SIZE) {
			AdminUserCredentials.PASSWORD_HISTORY_SIZE = historySize;
		}		
	}
	
	@Override
	protected void checkPasswordLifetime(long timeToLive) {
		// A lifetime of zero or less counts as unset, so the first value is taken as is. For
		// example, 90 then 30 leaves 30, and 30 then 90 also leaves 30.
		if ((AdminUserCredentials.PASSWORD_LIFETIME <= 0) || (timeToLive < AdminUserCredentials.PASSWORD_LIFETIME)) {
			AdminUserCredentials.PASSWORD_LIFETIME = timeToLive;
		}
	}
	
	@Override
	protected void resetPasswordHistorySizeAndLifetime() {
		AdminUserCredentials.PASSWORD_HISTORY_SIZE = 0;
		AdminUserCredentials.PASSWORD_LIFETIME = 0;
	}

}
