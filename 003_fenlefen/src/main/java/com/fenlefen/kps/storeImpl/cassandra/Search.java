/*
 * Keeps an inverted token index in its own column family: each row key is a token, and each column
 * name, with the same string as value, is the id of an object holding that token. Indexing adds
 * one column per token, removal deletes the id column only from token rows holding it, and a
 * lookup returns the ids found in one token row.
 */
package com.fenlefen.kps.storeImpl.cassandra;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.prettyprint.cassandra.serializers.StringSerializer;
import me.prettyprint.cassandra.service.template.ColumnFamilyResult;
import me.prettyprint.cassandra.service.template.ColumnFamilyTemplate;
import me.prettyprint.cassandra.service.template.ColumnFamilyUpdater;
import me.prettyprint.cassandra.service.template.ThriftColumnFamilyTemplate;
import me.prettyprint.hector.api.Keyspace;

class Search {	
	private ColumnFamilyTemplate<String, String> columnFamilyTemplate;

	Search(Keyspace ksp, String typeId) {
		// The given name is wrapped, so X becomes the column family FenlefenXSearch.
		columnFamilyTemplate = new ThriftColumnFamilyTemplate<String, String>(ksp, getColumnFamilyName (typeId), StringSerializer.get(), StringSerializer.get());
	}
	
	/**
	 * The token is used as the row key exactly as given; the result is the ids stored under it.
	 */
	public Collection<String> query(String token) {		
		ColumnFamilyResult<String, String> res = columnFamilyTemplate.queryColumns(token);		
		return res.getColumnNames();
	}
	
	public static String getColumnFamilyName(String typeId) {
		return "Fenlefen"+typeId+"Search";
	}
	
	void index(String id, Map<String, Object> kpsObject) {		
		Set<String> tokens = extract(kpsObject);
		for (String token : tokens) {
			ColumnFamilyUpdater<String, String> updater =  columnFamilyTemplate.createUpdater(token);
			updater.setString(id, id);
			columnFamilyTemplate.update(updater);		
		}		
	}
	
	/**
	 * Each token row is read first, so a delete is sent only where the id is present.
	 */
	public void removeIndex(String id, Map<String, Object> kpsObject) {
		Set<String> tokens = extract(kpsObject);
		for (String token : tokens) {
			ColumnFamilyResult<String, String> res = columnFamilyTemplate.queryColumns(token);		
			Collection<String> colNames = res.getColumnNames();
			if (colNames.contains(id)) {
				ColumnFamilyUpdater<String, String> updater =  columnFamilyTemplate.createUpdater(token);
				updater.deleteColumn(id);
				columnFamilyTemplate.update(updater);
			}
		}
	}
	/**
	 * Strings are lowercased and split on whitespace, dropping the empty token a leading space
	 * makes, so "  Hello world" gives hello and world. Other values except null, maps and lists
	 * add their toString, so 42 gives "42".
	 */
	private Set<String> extract(Map<String, Object> kpsObject) {		
		Set<String> result = new HashSet<String>();
		for (Object item : kpsObject.values()) {
			if (item instanceof String) {
				String value = (String)item;
				value = value.toLowerCase();
				String[] tokens = value.split("\\s+");
				for(String token : tokens) {
					if (!token.isEmpty())
						result.add(token);
				}
			} else {
				if (item != null && !(item instanceof Map<?,?>) && !(item instanceof List<?>)){ 				
					result.add(item.toString());					
				}
			}								
		}
		return result;
	}	
}
