/*
 * Checked exception that carries only a message, with no cause constructor.
 */
package com.fenlefen.coreapireg.runtime.broker;

public class InvokableMethodPathException extends Exception
{
  private static final long serialVersionUID = 1479865201368873010L;

  public InvokableMethodPathException(String message)
  {
    super(message);
  }
}
