/*
 * Tightens shared static credential settings so the strictest policy wins: history size only
 * grows, and lifetime only shrinks unless unset.
 */
package com.fenlefen.api.topology;

import com.fenlefen.api.common.AbstractPasswordPolicy;
import com.fenlefen.domain.rbac.AdminSystemCredentials;

public final class PassphrasePolicy extends AbstractPasswordPolicy {

    public PassphrasePolicy() {
        super(true);
    }

    @Override
    protected void checkPasswordHistorySize(int historySize) {
        // For example, current 5 with incoming 8 becomes 8, while incoming 3 leaves 5.
        if (historySize > AdminSystemCredentials.PASSWORD_HISTORY_SIZE)
            AdminSystemCredentials.PASSWORD_HISTORY_SIZE = historySize;
    }

    @Override
    protected void checkPasswordLifetime(long timeToLive) {
        // A lifetime of zero or less counts as unset and is replaced outright; otherwise current
        // 90 with incoming 30 becomes 30.
        if (AdminSystemCredentials.PASSWORD_LIFETIME <= 0
                || timeToLive < AdminSystemCredentials.PASSWORD_LIFETIME)
            AdminSystemCredentials.PASSWORD_LIFETIME = timeToLive;
    }

    @Override
    protected void resetPasswordHistorySizeAndLifetime() {
        AdminSystemCredentials.PASSWORD_HISTORY_SIZE = 0;
        AdminSystemCredentials.PASSWORD_LIFETIME = 0L;
    }
}
