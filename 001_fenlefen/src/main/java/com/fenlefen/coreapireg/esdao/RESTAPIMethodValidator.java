package com.fenlefen.coreapireg.esdao;

import com.fenlefen.client.manager.ESUtil;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Static checks run on a method before it is saved.
 */
public class RESTAPIMethodValidator extends RESTAPIValidator {
	
	/**
	 * Check whether the named REST API already has a method with the provided name.
	 * @param dao The REST API DAO
	 * @param methodName The method name
	 * @param apiName The target REST API name
	 * @return true if such a method exists
	 * @throws EntityStoreException 
	 */
	public static boolean isDuplicateMethodName(RESTAPIESDAO dao, String methodName, String apiName) throws EntityStoreException {
		// The DAO takes apiName first and methodName second, the reverse of this method's
		// parameters.
		if (null != dao.getRESTAPIMethod(apiName, methodName)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Two methods clash when they normalise to the same path and have the same HTTP method text.
	 * "/pets/{id}" and "/pets/{petId}" both normalise to "/pets/param". "*" and "GET" are
	 * different strings, so they do not clash.
	 */
	public static boolean isDuplicatePathWithParams(EntityStore es, RESTAPIMethod method, ESPK apiPK) throws EntityStoreException {
		Collection<ESPK> methods =  es.listChildren(apiPK, es.getTypeForName("CoreAPIMethod"));
		// If the API has no CoreAPIMethod children, there can be no clash.
		if (methods.size() > 0) {
			Collection<ESPK> childPks = ESUtil.getEntitiesForType(es,apiPK,"CoreAPIMethod");
			for (ESPK pk : childPks) {
				Entity methodEntity = es.getEntity(pk);
				// Skips the stored copy of the method being checked, so it does not clash with
				// itself when it is edited.
				if (methodEntity.getPK().equals(method.getPK())) {
					// Same method, continue
					continue;
				}
				String s = getHypotheticPath(method.getSourcePath());
				String t = getHypotheticPath(methodEntity.getStringValue("uriprefix"));
				String httpMethod = methodEntity.getStringValue("httpMethod");
				if (s.equals(t) && httpMethod.equals(method.getSourceHTTPMethod())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Each name must be letters, digits or underscores only. Empty braces "{}" give "", which
	 * fails. A path with no braces passes.
	 */
	public static boolean isValidPathParameters(String path) {
		Collection<String> segments = getPathParams(path);
		String REGEXP = "^[a-zA-Z0-9_]+$";
		for (String s : segments) {
			if (!s.matches(REGEXP)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the text inside each brace pair, so "/a/{x}/b/{y}" gives [x, y]. An opening brace
	 * with no closing brace stops the scan, so "/a/{x" gives [].
	 */
	public static Collection<String> getPathParams(String path) {
		List<String> pathParams = new ArrayList<String>();
		int startIndex = -1;
		int endIndex = -1;
		while ((startIndex = path.indexOf('{',startIndex)) != -1) {
			startIndex++;
			if ((endIndex = path.indexOf('}',startIndex)) != -1) {
				pathParams.add(path.substring(startIndex,endIndex));
			} else {
				break;
			}
		}
		return pathParams;
	}

	// Replaces every {param} segment with a fixed placeholder so that paths can be compared
	private static String getHypotheticPath(String path) {
		String[] pathParts = path.split("/");
		String hypotheticPath = "";
		String pathParam = "param";
		for (String s : pathParts) {
			// Only a whole segment in braces is replaced. "{id}.json" is kept as written.
			if (s.startsWith("{") && s.endsWith("}")) {
				hypotheticPath += "/" + pathParam;
			} else if (!s.isEmpty()) {
				hypotheticPath += "/"+s;
			}
		}
		// A trailing slash is kept, so "/pets/" and "/pets" do not compare equal.
		if (path.endsWith("/")) {
			hypotheticPath += "/";
		}
		return hypotheticPath;
	}
	
}
