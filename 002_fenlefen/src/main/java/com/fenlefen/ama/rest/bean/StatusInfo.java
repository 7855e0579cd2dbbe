/*
 * Reports whether the broker is enabled, together with usage and limit figures for its memory,
 * message store and temporary storage, as a serializable bean.
 */
package com.fenlefen.ama.rest.bean;

import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.Summary;

import jakarta.xml.bind.annotation.XmlRootElement;

@Summary("Embedded ActiveMQ status")
@Description("Embedded ActiveMQ status description")
@XmlRootElement
public class StatusInfo {
    
    /**
     * No-argument constructor for binding frameworks; the enabled flag starts false and every
     * figure starts at 0.
     */
    public StatusInfo() {
    }

    /**
     * Sets only the enabled flag; each usage and limit stays 0 until its own setter is called, so
     * a full report needs every pair set.
     */
    public StatusInfo(boolean enabled) {
        this.setEnabled(enabled);
    }
    
    @Summary("Indicates that the Embedded ActiveMQ broker is enabled")
    private boolean enabled;
    /**
     * Each usage field pairs with the limit field below it; both are plain longs, with no check
     * that usage stays within the limit.
     */
    @Summary("Current ActiveMQ memory store consumption (in Bytes)")
    private long memoryUsage;
    @Summary("ActiveMQ memory store limit (in Bytes)")
    private long memoryLimit;
    @Summary("Current ActiveMQ message store consumption (in Bytes)")
    private long storeUsage;
    @Summary("ActiveMQ message store limit (in Bytes)")
    private long storeLimit;
    @Summary("Current ActiveMQ temp storage consumption (in Bytes)")
    private long tempUsage;
    @Summary("ActiveMQ message temp storage limit (in Bytes)")
    private long tempLimit;
    
    public boolean getEnabled() {
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getMemoryUsage() {
        return memoryUsage;
    }

    public void setMemoryUsage(long memoryUsage) {
        this.memoryUsage = memoryUsage;
    }

    public long getMemoryLimit() {
        return memoryLimit;
    }

    public void setMemoryLimit(long memoryLimit) {
        this.memoryLimit = memoryLimit;
    }

    public long getStoreUsage() {
        return storeUsage;
    }

    public void setStoreUsage(long storeUsage) {
        this.storeUsage = storeUsage;
    }

    public long getStoreLimit() {
        return storeLimit;
    }

    public void setStoreLimit(long storeLimit) {
        this.storeLimit = storeLimit;
    }

    public long getTempUsage() {
        return tempUsage;
    }

    public void setTempUsage(long tempUsage) {
        this.tempUsage = tempUsage;
    }

    public long getTempLimit() {
        return tempLimit;
    }

    public void setTempLimit(long tempLimit) {
        this.tempLimit = tempLimit;
    }
    
}
