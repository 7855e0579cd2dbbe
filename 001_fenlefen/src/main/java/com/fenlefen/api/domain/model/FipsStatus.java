/*
 * Holds four FIPS flags, each with a getter and setter. The JsonPropertyOrder annotation fixes
 * their serialized order as domainEnabled, switchEnabled, jarsEnabled, runningInMode, which is not
 * the order of the accessors.
 */
package com.fenlefen.api.domain.model;

import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonPropertyOrder({
  "domainEnabled",
  "switchEnabled",
  "jarsEnabled",
  "runningInMode"
})
public class FipsStatus {

  public boolean isDomainEnabled() {
    return domainEnabled;
  }

  public void setDomainEnabled( boolean domainEnabled ) {
    this.domainEnabled = domainEnabled;
  }

  public boolean isSwitchEnabled() {
    return switchEnabled;
  }

  public void setSwitchEnabled( boolean switchEnabled ) {
    this.switchEnabled = switchEnabled;
  }

  public boolean isRunningInMode() {
    return runningInMode;
  }

  public void setRunningInMode( boolean runningInMode ) {
    this.runningInMode = runningInMode;
  }

  public boolean isJarsEnabled() {
    return jarsEnabled;
  }

  public void setJarsEnabled( boolean jarsEnabled ) {
    this.jarsEnabled = jarsEnabled;
  }


  // All four flags are false until set.
  private boolean domainEnabled;
  private boolean switchEnabled;
  private boolean jarsEnabled;
  private boolean runningInMode;

}
