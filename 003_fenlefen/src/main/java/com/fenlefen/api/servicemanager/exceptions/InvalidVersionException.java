/*
 * Signals 400 Bad Request with "Version not supported" and the version-not-supported response
 * code.
 */
package com.fenlefen.api.servicemanager.exceptions;

import javax.ws.rs.core.Response;

public class InvalidVersionException extends ServiceManagerException
{
   public InvalidVersionException()
   {
      super(Response.Status.BAD_REQUEST, "Version not supported", RESPONSECODE_VERSION_NOT_SUPPORTED);
   }
}
