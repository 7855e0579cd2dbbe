/*
 * Read-side contract for a table source: its rows as object arrays, column headers, and extents
 * keyed by string.
 */
package com.fenlefen.common.db;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface ITableDAO {

	public abstract List<Object[]> getRecords() throws SQLException;
	public abstract Map<String, Extent> getExtents() throws SQLException;
	public abstract List<ColumnHeader> getColumnHeaders();
	
}
