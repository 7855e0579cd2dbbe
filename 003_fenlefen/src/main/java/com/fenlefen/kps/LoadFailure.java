package com.fenlefen.kps;

/**
 * Thrown when any problems loading the environment happens
 */
public class LoadFailure extends Exception {

  /**
   * Has no message of its own; the message comes from the cause.
   */
  public LoadFailure(Exception ex) {
    super(ex);
  }

  public LoadFailure(String message, Exception e) {
    super(message, e);
  }

  public LoadFailure(String message) {
    super(message);
  }
}
