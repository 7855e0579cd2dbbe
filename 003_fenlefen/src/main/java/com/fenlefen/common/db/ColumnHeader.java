/*
 * Holds a column name and an optional display label. getLabel returns the column name until a
 * label has been set.
 */
package com.fenlefen.common.db;

public class ColumnHeader {

	// column label
	private String label;
	
	// column name
	private String columnName;
	
	
	public ColumnHeader(String columnName) {
		this.columnName = columnName;
	}
	
	
	public String getLabel() {
		return label == null ? columnName : label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

	public String getColumnName() {
		return columnName;
	}
	
}
