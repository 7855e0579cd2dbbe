/*
 * Keeps one process-wide GroupSettings, loaded from GroupSettingsStore when the class initializes,
 * and changes it copy-on-write. Each update copies the current settings, edits the copy, then
 * stamps, writes and publishes it. Passphrase ids are the group or node manager id prefixed with
 * "group-" or "nodemanager-", and those prefixes decide which entries a method keeps, drops or
 * merges. Group updates can also be pushed to remote node managers through the router.
 */
package com.fenlefen.groupsettings;

import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.domain.controller.AbstractDomainController;
import com.fenlefen.api.router.ApiData;
import com.fenlefen.api.router.RouterService;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.domain.rbac.AdminSystemCredentials;
import com.fenlefen.trace.Trace;

import java.security.GeneralSecurityException;
import java.util.List;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

public class GroupSettingsServiceImpl implements GroupSettingsService {

    private static final String GROUP_PASSPHRASE_ID_PREFIX = "group-";
    private static final String NODEMANAGER_PASSPHRASE_ID_PREFIX = "nodemanager-";
    private static final String GROUP_PASSPHRASE_ID_FORMAT = GROUP_PASSPHRASE_ID_PREFIX + "%s";
    private static final String NODEMANAGER_PASSPHRASE_ID_FORMAT = NODEMANAGER_PASSPHRASE_ID_PREFIX + "%s";

    /**
     * Static, so every instance of the service shares the same settings and store.
     */
    private static GroupSettings groupSettings;
    private static GroupSettingsStore groupCredentialsStore = new GroupSettingsStore();

    static {
        groupSettings = groupCredentialsStore.read();
        if (groupSettings == null) {
            // With no stored settings, the service starts from defaults (version 1, timestamp 0,
            // no histories) and a fixed product version.
            groupSettings = new GroupSettings(); 
            groupSettings.setProductVersion("7.7.0");
        }
    }
    private Object lock = new Object();

    @Override
    public AdminSystemCredentials getGroupPassphraseHistory(String groupID) {
        synchronized (lock) {
            String groupPassphraseId = getPassphraseId(GROUP_PASSPHRASE_ID_FORMAT, groupID);
            // Works on the published object, not on a copy. A missing history is added to it in
            // memory without a save or a version change, and the caller gets the live entry.
            return groupSettings.getOrCreatePassphraseHistory(groupPassphraseId);
        }
    }

    @Override
    public void updateGroupPassphraseHistory(String groupID, String newPassphrase) throws GeneralSecurityException {
        synchronized (lock) {
            GroupSettings copyGroupCredentials = new GroupSettings(groupSettings);
            String groupPassphraseId = getPassphraseId(GROUP_PASSPHRASE_ID_FORMAT, groupID);
            // Example: groupID "a" stores into "group-a". The version is bumped for group
            // passphrases, whereas the node manager update below leaves it unchanged.
            copyGroupCredentials.storePassphrase(groupPassphraseId, newPassphrase.toCharArray());
            copyGroupCredentials.incrementVersion();
            saveGroupSettings(copyGroupCredentials);
        }
    }

    @Override
    public AdminSystemCredentials getNodeManagerPassphraseHistory(String nodemanagerID) {
        synchronized (lock) {
            String nmPassphraseId = getPassphraseId(NODEMANAGER_PASSPHRASE_ID_FORMAT, nodemanagerID);
            return groupSettings.getOrCreatePassphraseHistory(nmPassphraseId);
        }
    }

    @Override
    public void updateNodeManagerPassphraseHistory(String nodemanagerID, String newPassphrase) throws GeneralSecurityException {
        synchronized (lock) {
            GroupSettings copyGroupCredentials = new GroupSettings(groupSettings);
            String nmPassphraseId = getPassphraseId(NODEMANAGER_PASSPHRASE_ID_FORMAT, nodemanagerID);
            copyGroupCredentials.storePassphrase(nmPassphraseId, newPassphrase.toCharArray());
            saveGroupSettings(copyGroupCredentials);
        }
    }

    @Override
    public GroupSettingsVersion getGroupSettingsVersion() {
        // Reads the published object without taking the lock.
        return groupSettings.getGroupSettingsVersion();
    }

    @Override
    public GroupSettings getGroupSettings(boolean excludeNmPassphraseHistory) {
        GroupSettings copyGroupCredentials;
        synchronized (lock) {
            copyGroupCredentials = new GroupSettings(groupSettings);
            if (excludeNmPassphraseHistory) {
                // Removal runs on the copy, so the published settings keep their node manager
                // entries.
                copyGroupCredentials.removeIf(entry -> entry.getKey().startsWith(NODEMANAGER_PASSPHRASE_ID_PREFIX));
            }
        }
        return copyGroupCredentials;
    }

    @Override
    public GroupSettings updateGroupSettings(GroupSettings newerGroupSettings, boolean propagateStore, HttpHeaders receivedHeaders,
            AbstractDomainController domainController) {
        // Keeps only the group entries of the incoming settings, and this edits the caller's
        // object. The incoming version, timestamp and product version are not used.
        newerGroupSettings.removeIf(entry -> !entry.getKey().startsWith(GROUP_PASSPHRASE_ID_PREFIX));
        GroupSettings copyGroupSettings;
        synchronized (lock) {
            copyGroupSettings = new GroupSettings(groupSettings);
            copyGroupSettings.removeIf(entry -> entry.getKey().startsWith(GROUP_PASSPHRASE_ID_PREFIX));
            // The result is the local node manager entries plus exactly the incoming group
            // entries, under this node's version. Local group entries that are absent from the
            // incoming map are gone.
            copyGroupSettings.getPassphraseHistory().putAll(newerGroupSettings.getPassphraseHistory());
            saveGroupSettings(copyGroupSettings);
            if (propagateStore) {
                // Runs after the local save, so a remote failure does not undo the local change;
                // the lock stays held during the remote calls.
                propagateGroupSettings(copyGroupSettings, receivedHeaders, domainController);
            }
        }
        return copyGroupSettings;
    }

    /**
     * Deletes the passphrase histories whose group or node manager id is no longer configured
     *
     * @param currentGroupIDs
     *            A list of currently configured group ids
     * @param currentNodemanagerIDs
     *            A list of currently configured node manager ids
     */
    @Override
    public void deleteUnusedPassphraseHistories(List<String> currentGroupIDs, List<String> currentNodemanagerIDs) {
        synchronized (lock) {
            GroupSettings copyGroupCredentials = new GroupSettings(groupSettings);
            // Example: with current group ids ["b"], key "group-a" yields "a" after the
            // 6-character prefix. "a" is not in the list, so that entry is removed, while
            // "group-b" stays. Keys without the prefix are untouched.
            boolean anyGroupEntriesRemoved = copyGroupCredentials.removeIf(
                    entry -> entry.getKey().startsWith(GROUP_PASSPHRASE_ID_PREFIX) && !currentGroupIDs.contains(entry.getKey().substring(GROUP_PASSPHRASE_ID_PREFIX.length())));
            boolean anyNodemanagerEntriesRemoved = copyGroupCredentials
                    .removeIf(entry -> entry.getKey().startsWith(NODEMANAGER_PASSPHRASE_ID_PREFIX) && !currentNodemanagerIDs.contains(entry.getKey().substring(NODEMANAGER_PASSPHRASE_ID_PREFIX.length())));

            // Only group removals bump the version. Removing only node manager entries saves with
            // a new timestamp but the same version, and nothing is saved when neither removal
            // matched.
            if (anyGroupEntriesRemoved) {
                copyGroupCredentials.incrementVersion();
            }
            if (anyGroupEntriesRemoved || anyNodemanagerEntriesRemoved) {
                saveGroupSettings(copyGroupCredentials);
            }
        }
    }

    private void propagateGroupSettings(GroupSettings groupSettings, HttpHeaders receivedHeaders, AbstractDomainController domainController) {
        for (Service nodemanager : domainController.getRemoteNodeManagers()) {
            // Sends the settings to each remote node manager with propagateStore=false in the
            // query, forwarding the end user's authorization from the received headers.
            Response response = RouterService.getInstance().processServicePut(nodemanager.getId(), "api/deployment/groupsettings", "propagateStore=false", new ApiData(groupSettings),
                    ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                Trace.error("Error updating group settings with version '" + groupSettings.getVersion() + "' on '" + nodemanager.getName() + "'");
                Trace.error(response.toString());
                // Called on any non-OK status; node managers later in the list are not contacted
                // if this call throws.
                ApiUtil.throwWebApplicationException(response,
                        "Failed to update the Node Manager group settings on remote Node Manager '" + nodemanager.getName() + "' '" + nodemanager.getId()
                        + "'. . Please ensure Node Manager is running. Remote Node Manager returned HTTP status: " + response.getStatus() + ". Remote Node Manager error details: ");
            }
        }
    }
    
    private static void saveGroupSettings(GroupSettings copyGroupCredentials) {
        // Stamping and writing happen before the reference swap, so the in-memory settings change
        // only after the write call returns.
        copyGroupCredentials.setTimestamp(System.currentTimeMillis());
        groupCredentialsStore.write(copyGroupCredentials);
        groupSettings = copyGroupCredentials;
    }

    private String getPassphraseId(String format, String id) {
        // Example: format "nodemanager-%s" with id "nm1" gives "nodemanager-nm1"; a null id gives
        // "nodemanager-null".
        return String.format(format, id);
    }
}
