/*
 * Holds a group settings version counter and last-update timestamp, serialized through JAXB and
 * Jackson. Its ordering lets two settings states be compared.
 */
package com.fenlefen.groupsettings;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Aggregation of group settings version/timestamp.
 */
@Summary("The version of the group credentials store")
@Description("The version of the group credentials store.")
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement
@XmlType(propOrder = { "version", "timestamp" })
public class GroupSettingsVersion implements Comparable<GroupSettingsVersion>{

    /**
     * The version of group settings store
     */
    @XmlElement
    @Summary("Version of the group settings store,  incremented each time is updated")
    @SampleValue("1")
    private long version;

    /**
     * The timestamp, when it was last updated
     */
    @XmlElement
    @Summary("Timestamp")
    @SampleValue("0")
    private long timestamp;

    // All-zero default; JAXB needs a no-argument constructor.
    public GroupSettingsVersion() {
        this.version = 0L;
        this.timestamp = 0L;
    }

    public GroupSettingsVersion(long version, long timestamp) {
        this.version = version;
        this.timestamp = timestamp;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "GroupSettingsVersion: {Version: " + version + ", Timestamp: " + timestamp + "}";
    }

    /**
     * Compares two GroupSettingsVersion objects
     */
    @Override
    public int compareTo(GroupSettingsVersion other) {
        // Orders by version first and uses the timestamp only to break a tie. Example: (2, 50)
        // against (2, 100) compares negative, and (1, 999) against (2, 0) is negative too, because
        // the versions differ. A null other throws NullPointerException.
        return this.version == other.getVersion() ? Long.compare(this.timestamp, other.getTimestamp()) : Long.compare(this.version, other.getVersion());
    }
}
