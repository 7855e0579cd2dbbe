package com.fenlefen.coreapireg.esdao;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Validation helpers for REST API methods.
 */
public class RESTAPIMethodValidator extends RESTAPIValidator {

  public static boolean isDuplicateMethodName(RESTAPIESDAO dao, String name, String apiName) 
      throws EntityStoreException {
    return dao.getRESTAPIMethod(apiName, name) != null;
  }

  public static boolean isDuplicatePathWithParams(EntityStore es, RESTAPIMethod method, ESPK parent)
      throws EntityStoreException {
    Collection<ESPK> methods = es.listChildren(parent, es.getTypeForName("CoreAPIMethod"));
    // Checked first because getEntitiesForType throws when the parent has no children of this
    // type.
    if (methods.size() > 0) {
      Collection<ESPK> childPks = getEntitiesForType(es, parent, "CoreAPIMethod");
      for (ESPK pk : childPks) {
        Entity methodEntity = es.getEntity(pk);
        // Make sure we don't do a conflict check against the actual path & method
        if (methodEntity.getPK().equals(method.getPK())) {
          continue;
        }
        // Now get the path and method and check if it actually could conflict or not 
        // against the current path and method defined
        
        String s = getHypotheticPath(method.getSourcePath());
        String t = getHypotheticPath(methodEntity.getStringValue("uriprefix"));
        String httpMethod = methodEntity.getStringValue("httpMethod");

        // Paths are compared after placeholders are normalised, so /a/{id} and /a/{x} clash. The
        // HTTP method must match exactly, so "*" and "GET" do not.
        if (s.equals(t) && httpMethod.equals(method.getSourceHTTPMethod())) {
          return true;
        }
      }
    }
    return false;
  }

  public static boolean isValidPathParameters(String path) {
    Collection<String> segments = getPathParams(path);
    String REGEXP = "^[a-zA-Z0-9_]+$";

    for (String s : segments) {
      // Each name needs one or more letters, digits or underscores, so "{}" or "{a-b}" fails. A
      // path with no parameters passes.
      if (!s.matches(REGEXP)) {
        return false;
      }
    }
    return true;
  }

  // Collects the names enclosed in '{' and '}' within the path
  public static Collection<String> getPathParams(String path) {
    List<String> pathParams = new ArrayList<>();
    int startIndex = -1;
    int endIndex = -1;

    // Scanning resumes just past each '{'. "/a/{id}/b/{x}" gives [id, x]. An unclosed '{' ends the
    // scan, so "/a/{id" gives [].
    while ((startIndex = path.indexOf('{', startIndex)) != -1) {
      startIndex++;
      if ((endIndex = path.indexOf('}', startIndex)) == -1) {
        break;
      }
      pathParams.add(path.substring(startIndex, endIndex));
    }
    return pathParams;
  }

  /*
   * Replaces each {param} segment with a fixed placeholder so paths can be compared.
   */
  private static String getHypotheticPath(String path) {
    // "/v1/{id}/accounts/" becomes "/v1/param/accounts/". Empty segments are dropped, so "//a"
    // gives "/a". A segment like "{id}.json" is kept as is.
    String[] pathParts = path.split("/");
    String hypotheticPath = "";
    String pathParam = "param";

    for (String s : pathParts) {
      if (s.startsWith("{") && s.endsWith("}"))
        hypotheticPath += "/" + pathParam;
      else if (!s.isEmpty())
        hypotheticPath += "/" + s;
    }

    if (path.endsWith("/"))
      hypotheticPath += "/";

    return hypotheticPath;
  }
}
