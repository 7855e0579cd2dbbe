/*
 * Signals HTTP 500 with a message naming the resource, the method and the reason, plus the
 * method-failed response code.
 */
package com.fenlefen.api.servicemanager.exceptions;

import javax.ws.rs.core.Response;

public class MethodFailedException extends ServiceManagerException {

   public MethodFailedException(String resource, String method, String message) 
   {
      super(Response.Status.INTERNAL_SERVER_ERROR, 
          "Resource '" + resource + "' failed. Method: " + method + ". Reason: " + message, 
          RESPONSECODE_METHOD_FAILED);
   }   
}
