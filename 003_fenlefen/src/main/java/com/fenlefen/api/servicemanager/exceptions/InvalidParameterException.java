/*
 * Signals 400 Bad Request naming the parameter and its value, e.g. "Parameter 'limit' has an
 * invalid value: 'abc'".
 */
package com.fenlefen.api.servicemanager.exceptions;

import javax.ws.rs.core.Response;

public class InvalidParameterException extends ServiceManagerException
{
   public InvalidParameterException(String paramName, String badValue)
   {
      super(Response.Status.BAD_REQUEST, "Parameter '" + paramName + "' has an invalid value: '" + badValue + "'", RESPONSECODE_INVALID_PARAMETER);
   }
}
