/*
 * Sends model and store-object requests to the node manager by chaining path segments onto the
 * inherited client. Objects live under storeAlias/objectId, and reads come back as arrays of maps
 * decoded from JSON. Bulk reads either use a Range header, or open a server cursor by count and
 * store and then fetch further results by cursor id; an older iterator pair covers the same
 * paging. removeNulls and stringify rebuild a map before it is sent.
 */
package com.fenlefen.kps.client;

import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.fenlefen.api.nm.ConnectionContext;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.nm.NodeManagerClient;
import com.fenlefen.kps.Model;
import com.fenlefen.kps.json.ModelS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

/**
*
* Client interface to kps objects
*
*/
public class KPSClient extends NodeManagerClient {

	public KPSClient(ConnectionContext cc)
			throws NodeManagerAPIException {
		super(cc);
	}

	public void createModel(Model model) {
		ModelS envs = new ModelS(model);
		// The Model is wrapped in ModelS for JSON and PUT to the client's base path with no extra
		// segment.
		type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).put(
				envs);
	}

	public ModelS getModel() {
		ModelS envs = accept(MediaType.APPLICATION_JSON).get(ModelS.class);
		return envs;
	}

	public void createStoreObject(String storeAlias, String objectId,
			Map<String, Object> object) {
		path(storeAlias).path(objectId).type(MediaType.APPLICATION_JSON)
				.put(object);
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object>[] createStoreObject(String storeAlias,	Map<String, Object> object) {
		Map<String, Object>[] results = (Map<String, Object>[]) path(storeAlias).type(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON).post(Map[].class, object);
		return results;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object>[] getStoreObject(String storeAlias, String objectId) {
		Map<String, Object>[] results = (Map<String, Object>[]) path(storeAlias).path(objectId)
				.accept(MediaType.APPLICATION_JSON).get(Map[].class);
		return results;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object>[] readStoreObjects(String storeAlias, int start, int end) {
		// For example, start 0 and end 9 produce the header value "items=0-9".
		String range = "items=" + start + "-" + end;
		Map<String, Object>[] results = (Map<String, Object>[]) path(storeAlias)
				.header("Range", range)
				.accept(MediaType.APPLICATION_JSON).get(Map[].class);
		return results;
	}

	public void updateStoreObject(String storeAlias, String objectId,
			Map<String, Object> object) {
		path(storeAlias).path(objectId).type(MediaType.APPLICATION_JSON).put(
				object);
	}

	public void deleteStoreObject(String storeAlias, String objectId) {
		path(storeAlias).path(objectId).delete();
	}

	/**
	 * Path is cursor/open/n/storeAlias; each filter key may carry several values, each sent as a
	 * repeated query parameter, and null filters send none.
	 */
	public Map<String,Object> cursorOpen(String storeAlias, int n, Map<String, List<String>> filters) {
		MultivaluedMap<String, String> multiMap = new MultivaluedMapImpl();
		if ((filters != null)) {
			multiMap.putAll(filters);
		}
		@SuppressWarnings("unchecked")
		Map<String,Object> rval = (Map<String,Object>) path("cursor").path("open").path(Integer.toString(n)).path(storeAlias).queryParams(multiMap).accept(MediaType.APPLICATION_JSON).get(Map.class);
		return rval;
	}
	
	/**
	 * Takes the cursor id from an earlier cursorOpen reply and fetches the next results for that
	 * cursor.
	 */
	public Map<String,Object> cursorNext(String cursorId) {		
		@SuppressWarnings("unchecked")
		Map<String,Object> rval = (Map<String,Object>) path("cursor").path("next").path(cursorId).accept(MediaType.APPLICATION_JSON).get(Map.class);
		return rval;
	}

	@SuppressWarnings("unchecked")
	@Deprecated
	public Map<String, Object>[] iteratorStart(String storeAlias, int count) {
		// Path is iterator/start/storeAlias/count, reading up to count objects as an array.
		Map<String, Object>[] results = (Map<String, Object>[]) path("iterator")
		        .path("start").path(storeAlias).path(Integer.toString(count))
				.accept(MediaType.APPLICATION_JSON).get(Map[].class);
		return results;
	}

	@SuppressWarnings("unchecked")
	@Deprecated
	public Map<String, Object>[] iteratorNext(String storeAlias, int count) {
		Map<String, Object>[] results = (Map<String, Object>[]) path("iterator")
				.path("next").path(storeAlias)
				.path(Integer.toString(count)).accept(MediaType.APPLICATION_JSON)
				.get(Map[].class);
		return results;
	}

	/**
	 * Create a new Map with with all null property values removed
	 * 
	 * @param o
	 * Object whose null properties are to be removed
	 * @return a new Map object without the null properties
	 */
	public Map<String, Object> removeNulls(Map<String, Object> o) {
		// Only the top level is filtered; null values inside nested maps or lists are kept.
		Map<String, Object> result = new HashMap<String, Object>();
		for (String key : o.keySet()) {
			Object val = o.get(key);
			if (val != null)
				result.put(key, val);
		}
		return result;
	}

	/**
	 * Return a new Map with non string properties converted to their string
	 * representations.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> stringify(Map<String, Object> o) {
		// Nested maps are converted recursively, list elements are turned into Strings one level
		// deep, and every other value uses toString, so {"n":5,"t":["a",2]} becomes
		// {"n":"5","t":["a","2"]}.
		Map<String, Object> result = new HashMap<String, Object>();
		for (String key : o.keySet()) {
			Object val = o.get(key);
			Object newVal = null;

			if (val instanceof Map) {
				newVal = stringify((Map<String, Object>) val);
			} else if (val instanceof List) {
				newVal = new ArrayList<String>();
				for (Object v : ((List<Object>) val)) {
					((List<String>) newVal).add(v.toString());
				}
			} else {
				newVal = val.toString();
			}
			result.put(key, newVal);
		}
		return result;
	}
}
