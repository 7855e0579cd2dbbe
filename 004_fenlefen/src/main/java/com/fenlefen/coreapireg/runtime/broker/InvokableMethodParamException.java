/*
 * Checked exception for parameter validation failures and unresolved path parameters.
 */
package com.fenlefen.coreapireg.runtime.broker;

public class InvokableMethodParamException extends Exception
{
  private static final long serialVersionUID = -450550949140755925L;

  public InvokableMethodParamException(String message)
  {
    super(message);
  }
}
