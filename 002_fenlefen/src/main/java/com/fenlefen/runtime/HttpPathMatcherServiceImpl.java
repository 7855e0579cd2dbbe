/*
 * Matches a presented request path against an HTTP path template by loading the template into a
 * temporary OperationAtom and returning that atom's match outcome.
 */
package com.fenlefen.runtime;

import com.fenlefen.api.OperationAtom;
import com.fenlefen.runtime.interfaces.HttpPathMatchResult;
import com.fenlefen.runtime.interfaces.HttpPathMatcherService;

import java.util.HashMap;
import java.util.Map;

import org.glassfish.jersey.uri.UriTemplate;

/**
 * The default implementation of the {@link HttpPathMatcherService} used by the API Gateway.  
 *
 */

public class HttpPathMatcherServiceImpl implements HttpPathMatcherService
{
  @Override
  public HttpPathMatchResult matchHttpPath(String httpPath, String presentedPath)
  {
    final OperationAtom atom = new OperationAtom("");
    atom.setHttpPath(httpPath);
    // This map is handed to the atom's matcher to collect template variable values for the result.
    final Map<String,String> templateVariableToValue = new HashMap<String, String>();
    final boolean result = atom.matchHttpPath(presentedPath, templateVariableToValue);

    // The result object returns the captured boolean, map and atom directly rather than copies, so
    // callers share that map.
    return new HttpPathMatchResult()
    {
      @Override
      public boolean matchesTemplate()
      {
        return result;
      }
  
      @Override
      public Map<String, String> getTemplateVariableToValue()
      {
        return templateVariableToValue;
      }

      @Override
      public UriTemplate getPathTemplate()
      {
        return atom.getPathTemplate();
      }
    };
  }
}
