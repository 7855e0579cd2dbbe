/*
 * Checked exception for an invalid EL id, with the id in the message.
 */
package com.fenlefen.kps;

public class BadId extends Exception
{
  public BadId(String id)
  {
    super("Bad EL id: " + id);
  }
}
