/*
 * Wraps a two-level map of statistics, from an outer key to an inner map of string names and
 * values, as one serializable root object whose field JAXB binds directly. The constructor and the
 * setter keep the caller's map by reference, and the no-argument constructor leaves it null.
 */
package com.fenlefen.ama.rest.bean;

import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.Summary;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.HashMap;

@Summary("Embedded ActiveMQ global statistics")
@Description("Embedded ActiveMQ global statistics")
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class StatisticsContainer {

    public StatisticsContainer() {
    }

    public StatisticsContainer(HashMap<String, HashMap<String, String>> statistics) {
        this.statistics = statistics;
    }
    
    @Summary("Map of all available broker statistics")
    private HashMap<String, HashMap<String, String>> statistics;
    
    public HashMap<String, HashMap<String, String>> getStatistics() {
        return statistics;
    }
    
    public void setStatistics(HashMap<String, HashMap<String, String>> statistics) {
        this.statistics = statistics;
    }
    

}
