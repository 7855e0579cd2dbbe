/*
 * Models one instruction inside a processing step: its position, whether it is required or
 * optional, and the policy package it applies. JAXB writes it with elements in propOrder sequence.
 * The owning step is kept only to build the instruction's resource path, and setUris adds a PUT
 * update link at that path.
 */
package com.fenlefen.api.servicemanager.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {
        "index", "id", "name", "control", "policyPackage"
})
public class StepInstruction extends Identity {

    public enum CONTROL {REQUIRED, OPTIONAL}

    @XmlElement
    private int index = -1;

    @XmlElement
    private CONTROL control;

    @XmlElement
    private PolicyPackageReference policyPackage;

    protected Step step; //to enable the resource root

    public StepInstruction() {
        super("");
    }

    public StepInstruction(Step step, String name, int index, CONTROL control, PolicyPackageReference ppack) {
        super(name);
        this.step = step;
        this.index = index;
        this.control = control;
        this.policyPackage = ppack;
    }

    public CONTROL getControl() {
        return control;
    }

    public void setControl(CONTROL control) {
        this.control = control;
    }

    public PolicyPackageReference getPolicyPackage() {
        return policyPackage;
    }

    public void setPolicyPackage(PolicyPackageReference policyPackage) {
        this.policyPackage = policyPackage;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    protected String getResourceRoot() {
        // With a step whose root is "/t/steps" and whose id is "s2", this yields
        // "/t/steps/s2/instructions". An instruction made by the no-argument constructor has no
        // step and gets an empty root.
        return step == null ? "" : step.getResourceRoot() + "/" + step.getId() + "/instructions";
    }

    // Returns the first parameter of the policy package whose name is exactly equal, or null when
    // none match; policyPackage must already be set.
    public PolicyPackageParameter getParam(String name) {
        for (PolicyPackageParameter ppp : policyPackage.getParameters()) {
            if (ppp.getName().equals(name)) return ppp;
        }
        return null;
    }
    @Override
    protected void setUris() {
        super.setUris();
        setUpdateUri(new ServiceManagerURI("updateUri", getResourceRoot(),"PUT"));
    }
}
