/*
 * Checked exception for invocation failures, such as the content-type rejection thrown by
 * invoke().
 */
package com.fenlefen.coreapireg.runtime.broker;

public class InvokableMethodException extends Exception
{
  private static final long serialVersionUID = -450770949140755925L;

  public InvokableMethodException(String message)
  {
    super(message);

  }

  public InvokableMethodException(String message, Throwable cause)
  {
    super(message, cause);
  }

}
