/*
 * Client for a model and its stores, built on NodeManagerClient. Model calls go to the root
 * resource, with the Model wrapped in ModelS for JSON. Store objects travel as Map<String, Object>
 * JSON, and reads return arrays of maps. Paging uses either a Range header or a cursor that is
 * opened once and then advanced by id. removeNulls and stringify only build new maps locally and
 * send nothing.
 */
package com.fenlefen.kps.client;

import com.fenlefen.api.nm.ConnectionContext;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.nm.NodeManagerClient;
import com.fenlefen.kps.Model;
import com.fenlefen.kps.json.ModelS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

public class KPSClient extends NodeManagerClient {

	public KPSClient(ConnectionContext cc) throws NodeManagerAPIException {
		super(cc);
	}

	/**
	 * Replaces the model by PUTting its ModelS form as JSON to the root resource.
	 */
	public void createModel(Model model) {
		ModelS envs = new ModelS(model);
		getRootWebResource().request(new String[] { MediaType.APPLICATION_JSON })
				.accept( new String[] { MediaType.APPLICATION_JSON })
                .put(Entity.json(envs), String.class);
	}

	public ModelS getModel() {
		return getRootWebResource()
				.request()
				.accept( new String[] { MediaType.APPLICATION_JSON })
				.get(ModelS.class);
	}
	
	/**
	 * PUTs under the root resource at {alias}/{id}, so the caller chooses the id.
	 */
	public void createStoreObject(String storeAlias, String objectId, Map<String, Object> object) {		
		getRootWebResource()			
			.path(storeAlias).path(objectId)
			.request(new String[] { MediaType.APPLICATION_JSON })
			.put(Entity.json(object), String.class);
	}	

	/**
	 * POSTs to the store path without an id and returns the reply parsed as an array of maps,
	 * typed as Object.
	 */
	public Object createStoreObject(String storeAlias, Map<String, Object> object) 
			throws ProcessingException, WebApplicationException {
		return (Map<String, Object>[]) path(storeAlias)
				.request(new String[] { MediaType.APPLICATION_JSON })
				.accept(new String[] { MediaType.APPLICATION_JSON })
				.post(
						Entity.json(object),
						Map[].class
						);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<String, Object>[] getStoreObject(String storeAlias, String objectId) {
		return path(storeAlias).path(objectId)
				.request().accept( new String[] { MediaType.APPLICATION_JSON })
				.get(Map[].class);
	}	
	
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<String, Object>[] readStoreObjects(String storeAlias, int start, int end) {
		String range = "items=" + start + "-" + end;
		return path(storeAlias)
				.request().accept( new String[] { MediaType.APPLICATION_JSON })
				.header("Range", range)
				.accept( new String[] { MediaType.APPLICATION_JSON })
				.get(Map[].class);
	}	
	
	public void updateStoreObject(String storeAlias, String objectId, Map<String, Object> object) {		
		path(storeAlias).path(objectId)
			.request(new String[] { MediaType.APPLICATION_JSON })
			.put(Entity.json(object), String.class);
	}	
	
	public void deleteStoreObject(String storeAlias, String objectId) {		
		path(storeAlias).path(objectId)
			.request().delete(String.class);
	}	

	/**
	 * The path puts the batch size before the alias, as in cursor/open/50/users. Each filter value
	 * adds its own query parameter, so {"name":["a","b"]} gives name=a&name=b. queryParam returns
	 * a new target, which is why target is reassigned. A key with an empty list adds nothing.
	 */
	public Map<String, Object> cursorOpen(String storeAlias, int batchSize, Map<String, List<String>> filters) {
		WebTarget target = getRootWebResource().path("cursor").path("open").path(Integer.toString(batchSize)).path(storeAlias);
		if ( filters != null) {	
			for ( Map.Entry<String, List<String>> entry: filters.entrySet() ) {
				String key = entry.getKey();
				for ( String s: entry.getValue() ) {
					target = target.queryParam(key, s);
				}
			}
		}
		return (Map<String, Object>) target
				.request().accept( new String[] { MediaType.APPLICATION_JSON } )
				.get(Map.class );
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<String, Object> cursorNext(String cursorId) {
		return path("cursor").path("next").path(cursorId)
				.request().accept( new String[] { MediaType.APPLICATION_JSON } )
				.get(Map.class );
	}
	
	@Deprecated
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<String, Object>[] iteratorStart(String storeAlias, int batchSize) {
		return path("iterator").path("start").path(storeAlias).path(Integer.toString(batchSize))
				.request().accept( new String[] { MediaType.APPLICATION_JSON } )
				.get(Map[].class );
	}
	
	@Deprecated
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<String, Object>[] iteratorNext(String storeAlias, int batchSize) {
		return path("iterator").path("next").path(storeAlias).path(Integer.toString(batchSize))
				.request().accept( new String[] { MediaType.APPLICATION_JSON } )
				.get(Map[].class );
	}
	
	/**
	 * Copies only non-null entries into a new map and leaves the input unchanged.
	 */
	public Map<String, Object> removeNulls(Map<String, Object> o) {
		Map<String, Object> result = new HashMap<String, Object>();
		for ( String key: o.keySet() ) {
			Object val = o.get(key);
			if ( val != null )
				result.put(key, val);
		}
		return result;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<String, Object> stringify(Map<String, Object> o) {
		Map<String, Object> result = new HashMap<String, Object>();
		for ( String key: o.keySet() ) {
			Object val = o.get(key), newVal = null;
			if ( val instanceof Map )
				newVal = stringify((Map)val);
			else if ( val instanceof List ) {
				newVal = new ArrayList<Object>();
				for ( Object v : (List)val )
					((List)newVal).add(v.toString());
			}
			else
				newVal = val.toString();
			result.put(key, newVal);
		}	
		return result;
	}
}
