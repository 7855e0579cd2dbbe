package com.fenlefen.groupsettings;

import com.fenlefen.api.domain.controller.AbstractDomainController;
import com.fenlefen.domain.rbac.AdminSystemCredentials;

import java.security.GeneralSecurityException;
import java.util.List;

import javax.ws.rs.core.HttpHeaders;

/**
 * The group settings (settings shared by group of Gateways/Nodemanagers) service interface
 */
public interface GroupSettingsService {

    /**
     * Get the passphrase history of a group
     * 
     * @param groupID
     *            The group id
     * @return The group passphrase history
     */
    AdminSystemCredentials getGroupPassphraseHistory(String groupID);

    /**
     * Get the passphrase history of a node manager
     * 
     * @param nodemanagerID
     *            The node manager id
     * @return The node manager passphrase history
     */
    AdminSystemCredentials getNodeManagerPassphraseHistory(String nodemanagerID);

    /**
     * Update group passphrase history with a new passphrase.
     * 
     * @param groupID
     *            The group id
     * @param newPassphrase
     *            The new passphrase
     * @throws GeneralSecurityException
     *             Throws when failed to store the new passphrase
     */
    void updateGroupPassphraseHistory(String groupID, String newPassphrase) throws GeneralSecurityException;

    /**
     * Update node manager passphrase history with a new passphrase.
     * 
     * @param nodemanagerID
     *            The node manager id
     * @param newPassphrase
     *            The new passphrase
     * @throws GeneralSecurityException
     *             Throws when failed to store the new passphrase
     */
    void updateNodeManagerPassphraseHistory(String nodemanagerID, String newPassphrase) throws GeneralSecurityException;

    /**
     * Deletes the passphrase histories whose group or node manager id is no longer configured
     * 
     * @param currentGroupIDs
     *            A list of currently configured group ids
     * @param currentNodemanagerIds
     *            A list of currently configured node manager ids
     */
    void deleteUnusedPassphraseHistories(List<String> currentGroupIDs, List<String> currentNodemanagerIds);

    /**
     * Return the version/timestamp of the group settings
     */
    GroupSettingsVersion getGroupSettingsVersion();

    /**
     * Return the group settings
     * 
     * @param excludeNmPassphraseHistory
     *            A boolean, if true - excludes the nm passphrase history
     */
    GroupSettings getGroupSettings(boolean excludeNmPassphraseHistory);

    /**
     * Update the group settings
     * 
     * @param newerGroupSettings
     *            The new group settings to apply.
     * @param propagateStore
     *            Whether the group setting should be propagated to other nodemanagers
     * @param receivedHeaders
     *            Http Headers
     * @param domainController
     *            The domain controller
     */
    GroupSettings updateGroupSettings(GroupSettings newerGroupSettings, boolean propagateStore, HttpHeaders receivedHeaders, AbstractDomainController domainController);
}
