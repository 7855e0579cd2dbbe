/*
 * Holds the shared group settings: a product version, a version counter starting at 1, a
 * last-update timestamp and a map from passphrase id to AdminSystemCredentials history. The copy
 * constructor clones every history, so a copy can be changed without touching its source.
 * getOrCreatePassphraseHistory, storePassphrase and removeIf all work directly on the map held by
 * this object.
 */
package com.fenlefen.groupsettings;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.SampleClass;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.domain.rbac.AdminSystemCredentials;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Model class that contains latest information about group's settings.
 */
@Summary("The group settings store")
@Description("The group settings store")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"productVersion", "version", "timestamp"})
public class GroupSettings {

    /**
     * The product version of the group settings store
     */
    @Summary("The product version")
    @SampleValue("7.2.0")
    protected String productVersion;

    /**
     * The version of group settings store
     */
    @Summary("Version of the group settings store")
    @SampleValue("1")
    protected long version = 1;

    /**
     * The timestamp, when it was last updated
     */
    @Summary("The timestamp at which the group settings were last updated")
    @SampleValue("0")
    protected long timestamp;

    /**
     * The passphrase histories of both group/s and nodemanager/s
     */
    @Summary("The passphrase histories of both group/s and nodemanager/s")
    @SampleClass(value=AdminSystemCredentials.class, isArray=true)
    protected Map<String, AdminSystemCredentials> passphraseHistory = new HashMap<>();

    public GroupSettings() { }

    /**
     * Creates a copy of the group settings, cloning each passphrase history
     */
    public GroupSettings(GroupSettings other) {
        // Scalar fields are copied as they are, and each AdminSystemCredentials is cloned, so
        // storing a passphrase in the copy leaves the original's history unchanged. Map values
        // must be non-null, since clone is called on each one.
        this.productVersion = other.productVersion;
        this.version = other.version;
        this.timestamp = other.timestamp;
        for (Map.Entry<String, AdminSystemCredentials> entry : other.passphraseHistory.entrySet()) {
            passphraseHistory.put(entry.getKey(), (AdminSystemCredentials) (entry.getValue().clone()));
        }
    }

    // A lookup miss inserts a new empty AdminSystemCredentials into the map. This getter therefore
    // changes the map, and the object it returns is the live entry.
    public AdminSystemCredentials getOrCreatePassphraseHistory(String passphraseId) {
        AdminSystemCredentials passphraseHistory = this.passphraseHistory.get(passphraseId);
        if (passphraseHistory == null) {
            passphraseHistory = new AdminSystemCredentials();
            this.passphraseHistory.put(passphraseId, passphraseHistory);
        }
        return passphraseHistory;
    }

    public void storePassphrase(String passphraseId, char[] passphrase) throws GeneralSecurityException {
        AdminSystemCredentials passphraseHistory = getOrCreatePassphraseHistory(passphraseId);
        // storeNewPassword runs on the live entry, so the change lands in this object; version and
        // timestamp are not touched here.
        passphraseHistory.storeNewPassword(passphrase);
    }

    public boolean removeIf(Predicate<Map.Entry<String, AdminSystemCredentials>> matchingPredicate) {
        // Returns true when at least one entry matched and was removed.
        return passphraseHistory.entrySet().removeIf(matchingPredicate);
    }

    public Map<String, AdminSystemCredentials> getPassphraseHistory() {
        // Returns the map itself, not a copy; callers that put into it change this object.
        return passphraseHistory;
    }

    public GroupSettingsVersion getGroupSettingsVersion() {
        // Builds a new snapshot on each call; later changes to this object do not alter it.
        return new GroupSettingsVersion(version, timestamp);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public long getVersion() {
        return version;
    }

    public void incrementVersion() {
        this.version++;
    }
}
