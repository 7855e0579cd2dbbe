/*
 * Holds the list of steps that JAXB writes as one root element, plus the display names for each
 * kind of step.
 */
package com.fenlefen.api.servicemanager.model;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"steps"})
public class Steps {

    // Display names for the step kinds, spelled with spaces and capitals, for example "Request
    // Validation".
    public static String STEP_AUTHORIZATION = "Authorization";
    public static String STEP_AUTHENTICATION = "Authentication";
    public static String STEP_MONITORING = "Monitoring";
    public static String STEP_MANAGEMENT = "Management";
    public static String STEP_REQUEST_VALIDATION = "Request Validation";
    public static String STEP_REQUEST_TRANSFORMATION = "Request Transformation";
    public static String STEP_ROUTING = "Routing";
    public static String STEP_RESPONSE_VALIDATION = "Response Validation";
    public static String STEP_RESPONSE_TRANSFORMATION = "Response Transformation";

    @XmlElement
    private Collection<Step> steps = new ArrayList<Step>();

    public Collection<Step> getSteps() {
        return steps;
    }

    // Keeps the given collection itself, so later addStep calls add to the caller's collection.
    public void setSteps(Collection<Step> steps) {
        this.steps = steps;
    }

    public void addStep(Step step) {
        steps.add(step);
    }
}
