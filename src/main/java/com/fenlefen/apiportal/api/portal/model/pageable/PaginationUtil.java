package com.fenlefen.apiportal.api.portal.model.pageable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;

/**
 * Paging and sorting of list results as the client asks in its headers: "Range: items=offset-limit"
 * and "Sort: +column" (ascending) or "-column" (descending).
 */
public class PaginationUtil {

	private PaginationUtil() {
	}

	/** @return the column of the Sort header, or null */
	public static String getSortColumn(HttpHeaders headers) {
		String sort = headers.getHeaderString("Sort");
		if (sort == null || sort.trim().length() < 2) {
			return null;
		}
		return sort.trim().substring(1);
	}

	public static boolean containsPagination(HttpHeaders headers) {
		return headers.getHeaderString("Range") != null || getSortColumn(headers) != null;
	}

	/** @return the items sorted by the Sort column, then cut to the Range */
	public static List<Map<String, Object>> apply(List<Map<String, Object>> items, HttpHeaders headers) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(items);
		final String column = getSortColumn(headers);
		if (column != null) {
			Comparator<Map<String, Object>> byColumn = (a, b) -> compare(a.get(column), b.get(column));
			result.sort(headers.getHeaderString("Sort").trim().charAt(0) == '-' ? byColumn.reversed() : byColumn);
		}
		String range = headers.getHeaderString("Range");
		if (range != null && range.startsWith("items=")) {
			String[] parts = range.substring(6).split("-");
			int offset = Math.min(Integer.parseInt(parts[0].trim()), result.size());
			int limit = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : result.size();
			result = new ArrayList<Map<String, Object>>(result.subList(offset, Math.min(result.size(), offset + limit)));
		}
		return result;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}
}
