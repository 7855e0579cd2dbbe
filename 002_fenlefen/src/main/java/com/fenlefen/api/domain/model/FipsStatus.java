/*
 * Carries three boolean status flags as a plain bean with getters and setters, serialized by
 * Jackson as JSON.
 */
package com.fenlefen.api.domain.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

 /**
  * Jackson writes the fields in this order, not the order the getters appear in; each flag is
  * false until its setter is called.
  */
 @JsonPropertyOrder({"switchEnabled", "jarsEnabled", "runningInMode"})
public class FipsStatus {

    private boolean switchEnabled;
    private boolean jarsEnabled;
    private boolean runningInMode;

    public boolean isSwitchEnabled() {
        return switchEnabled;
    }

    public void setSwitchEnabled(boolean switchEnabled) {
        this.switchEnabled = switchEnabled;
    }

    public boolean isRunningInMode() {
        return runningInMode;
    }

    public void setRunningInMode(boolean runningInMode) {
        this.runningInMode = runningInMode;
    }

    public boolean isJarsEnabled() {
        return jarsEnabled;
    }

    public void setJarsEnabled(boolean jarsEnabled) {
        this.jarsEnabled = jarsEnabled;
    }

}
