package com.fenlefen.metrics.eventlog.events;

import java.util.ArrayList;
import java.util.List;

/**
 * A list-valued event field whose rows, from startIndex up to endIndex (-1 for the end), are read
 * as events of another type when they meet every condition.
 */
public class SubEventField {
    private String name;
    private String type;
    private int startIndex;
    private int endIndex;
    private List<EventFieldCondition> conditions = new ArrayList<>();

    public SubEventField(String name, String type, int startIndex, int endIndex) {
        this.name = name;
        this.type = type;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public List<EventFieldCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<EventFieldCondition> conditions) {
        this.conditions = conditions;
    }
}
