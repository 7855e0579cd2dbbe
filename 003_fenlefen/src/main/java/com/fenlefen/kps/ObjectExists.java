/*
 * Checked exception for creating an object that already exists and can't be replaced.
 */
package com.fenlefen.kps;

public class ObjectExists extends Exception
{
  public ObjectExists(String msg)
  {
    super(msg);
  }
}
