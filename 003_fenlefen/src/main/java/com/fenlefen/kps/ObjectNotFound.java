/*
 * Checked exception for an object missing from a store, optionally with a cause.
 */
package com.fenlefen.kps;

public class ObjectNotFound extends Exception {

  public ObjectNotFound(String description) {
    super(description);
  }

  public ObjectNotFound(String desc, Exception e) {
    super(desc, e);
  }

}
