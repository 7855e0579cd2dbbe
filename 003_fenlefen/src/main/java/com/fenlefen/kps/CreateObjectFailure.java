/*
 * Checked exception for a failed create, optionally wrapping the underlying cause.
 */
package com.fenlefen.kps;

public class CreateObjectFailure extends Exception 
{
  public CreateObjectFailure(String desc)
  {
    super(desc);
  }
  
  public CreateObjectFailure(String desc, Exception e)
  {
    super(desc, e);
  }
}
