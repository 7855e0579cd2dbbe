/*
 * Signals 400 Bad Request naming the absent parameter, with the missing-parameter response code.
 */
package com.fenlefen.api.servicemanager.exceptions;

import javax.ws.rs.core.Response;

public class MissingParameterException extends ServiceManagerException {

   public MissingParameterException(String paramName) {
      super(Response.Status.BAD_REQUEST, "Missing parameter: '" + paramName + "'", RESPONSECODE_MISSING_PARAMETER);
   }
}
