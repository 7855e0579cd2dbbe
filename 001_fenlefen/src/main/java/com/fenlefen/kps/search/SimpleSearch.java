/*
 * Scans the store's objects in a transaction, keeping each whose non-null property text contains
 * the lowercased pattern until maxResults matches are found. SimpleSearchResult then clamps the
 * inclusive start..end bounds and slices that page out of the matches.
 */
package com.fenlefen.kps.search;

import com.fenlefen.kps.Store;
import com.fenlefen.kps.Transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SimpleSearch {

	public static SimpleSearchResult query(Store store, boolean secureMode, String pattern, int maxResults, int start, int end) {
		List<Map<String, Object>> results = new ArrayList<Map<String,Object>>();
		Transaction txn = store.beginTransaction();
		if (secureMode)
			txn.setSecureMode();
		
		int count = 0;
		try {
			for (Map<String,Object> o: txn) {
				if (match(o, pattern)) {
					results.add(o);
					++count;
					// The check follows the add, so a maxResults of zero or less still keeps one
					// match; totalResults is capped by this limit.
					if (count >= maxResults)
						break;
				}
			}
		} finally {
			txn.close();
		}
		
		return new SimpleSearchResult(results, start, end);
	}

	private static boolean match(Map<String, Object> o, String pattern) {
		// A null pattern matches every object, even a null map.
		if (pattern == null)
			return true;
		
		pattern = pattern.toLowerCase();
		if (o != null) {
			for (Object property: o.values()) {
				if (property != null) {
					// YES, toLowerCase(). So test@TEST.com and test@test.com are happily indistinguishable
					String s = property.toString().toLowerCase();
					if (s.contains(pattern))
						return true;
				}
			}
		}
		return false;
	}
	
	public static final class SimpleSearchResult {
		public final List<Map<String, Object>> resultList;
		public final int totalResults;
		public final int startIndex;
		public final int endIndex;
		
		private SimpleSearchResult(List<Map<String, Object>> allResults, int startIndex, int endIndex) {
			if (startIndex < 0)
				startIndex = 0;
			
			// With three matches, start 2 and end 9 clamp end to 2 and yield one object; start 5
			// yields an empty list.
			if (endIndex >= allResults.size())
				endIndex = allResults.size() - 1;
			
			if (endIndex >= startIndex) 
				this.resultList = allResults.subList(startIndex, endIndex + 1);
			else
				this.resultList = new ArrayList<Map<String,Object>>(0);
			
			this.totalResults = allResults.size();
			this.startIndex = startIndex;
			this.endIndex = endIndex;
		}
	}

	private SimpleSearch() {}
}
