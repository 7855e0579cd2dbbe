/*
 * Checks a proposed passphrase against a password policy using the stored history for that id.
 * validate asks the subclass for the AdminSystemCredentials and builds a PasswordValidateRequest
 * from the old and new passphrase, the id, the password timestamp and the history. It then hands
 * that request to the policy. The two nested subclasses differ only in whether the history is
 * looked up as a group or as a node manager passphrase.
 */
package com.fenlefen.groupsettings;

import com.fenlefen.api.common.AbstractPasswordPolicy;
import com.fenlefen.domain.rbac.AdminCredentials;
import com.fenlefen.domain.rbac.AdminSystemCredentials;
import com.fenlefen.security.password.PasswordValidateRequest;

import java.security.GeneralSecurityException;

public abstract class PassphrasePolicyValidator {
    private final GroupSettingsService groupCredentialsService;
    private final AbstractPasswordPolicy passphrasePolicy;

    public PassphrasePolicyValidator(GroupSettingsService systemSettingsService, AbstractPasswordPolicy passphrasePolicy) {
        this.groupCredentialsService = systemSettingsService;
        this.passphrasePolicy = passphrasePolicy;
    }

    /**
     * Old and new passphrases must be non-null, since both are turned into char arrays. The id
     * here is the bare group or node manager id; the service adds the prefix when it looks up the
     * history.
     */
    public void validate(String passphraseId, String oldPassword, String newPassword) throws GeneralSecurityException {
        AdminCredentials adminCredentials = getAdminSystemCredentials(passphraseId);
        PasswordValidateRequest passphraseValidateRequest = new PasswordValidateRequest(oldPassword.toCharArray(), newPassword.toCharArray(), passphraseId,
                adminCredentials.getPasswordTimestamp(), adminCredentials.getPasswordHistory());
        passphrasePolicy.validatePassword(passphraseValidateRequest);
    }

    protected abstract AdminSystemCredentials getAdminSystemCredentials(String passphraseId);

    protected GroupSettingsService getSystemSettingsService() {
        return groupCredentialsService;
    }

    public static class GroupPassphrasePolicyValidator extends PassphrasePolicyValidator {
        public GroupPassphrasePolicyValidator(GroupSettingsService systemSettingsService, AbstractPasswordPolicy passphrasePolicy) {
            super(systemSettingsService, passphrasePolicy);
        }

        @Override
        protected AdminSystemCredentials getAdminSystemCredentials(String groupId) {
            // Through the service, this may create an empty group history in memory for an unknown
            // id.
            return getSystemSettingsService().getGroupPassphraseHistory(groupId);
        }
    }

    public static class NodeManagerPassphrasePolicyValidator extends PassphrasePolicyValidator {
        public NodeManagerPassphrasePolicyValidator(GroupSettingsService systemSettingsService, AbstractPasswordPolicy passphrasePolicy) {
            super(systemSettingsService, passphrasePolicy);
        }

        @Override
        protected AdminSystemCredentials getAdminSystemCredentials(String groupId) {
            // Like the group variant, this lookup may add an empty node manager history in memory
            // for an unknown id.
            return getSystemSettingsService().getNodeManagerPassphraseHistory(groupId);
        }
    }
}
