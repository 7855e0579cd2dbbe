/*
 * Mutable holder for one metric sample, keeping a nullable Long value with its stat id, target id,
 * process id, time-window type and timestamp behind plain accessors.
 */
package com.fenlefen.reporting.dataholders;

public class MetricsData {

    /**
     * Package-private with no accessor, so only code in this package can read or set it.
     */
    long cookie;
    /**
     * Boxed, so null can stand for a missing value and getValue may return null.
     */
    private Long value;
    private int statId;
    private int timeWindowType;
    private long timestamp;
    private int processId;
    private int persistentStatTargetId;

    public void setStatId(int id) {
        this.statId = id;
    }

    public int getStatId() {
        return this.statId;
    }

    public void setPersistentStatTargetId(int id) {
        this.persistentStatTargetId = id;
    }

    public int getPersistentStatTargetId() {
        return this.persistentStatTargetId;
    }

    public void setTimestamp(long time) {
        this.timestamp = time;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimeWindowType(int type) {
        this.timeWindowType = type;
    }

    public int getTimeWindowType() {
        return this.timeWindowType;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return this.value;
    }

    public void setProcessId(int processId) {
        this.processId = processId;
    }

    public int getProcessId() {
        return this.processId;
    }

}
