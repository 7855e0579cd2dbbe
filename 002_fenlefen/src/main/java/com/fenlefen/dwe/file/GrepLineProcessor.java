/*
 * Collects the lines that contain a pattern, ignoring case, inside a zero-based line window, and
 * prefixes each kept line with its line number.
 */
package com.fenlefen.dwe.file;

import java.util.ArrayList;
import java.util.List;

class GrepLineProcessor extends LineProcessor {

	private List<String> result = new ArrayList<String>();
	private int to;
	private int from;
	private int maxPageSize;
	private String pattern;
	
	GrepLineProcessor(int to, int from, int maxPageSize, String pattern) {
		// A negative bound becomes 0, and a to of 0 means no upper limit; the window runs from
		// from (inclusive) to to (exclusive).
		this.to = to < 0 ? 0 : to;
		this.from = from < 0 ? 0 : from;
		this.maxPageSize = maxPageSize;
		this.pattern = pattern;
	}

	public List<String> getResult() {
		return result;
	}
	
	@Override
	protected void process(String line) {
		String lowerCasePattern = pattern.toLowerCase();
		if( lineNumber < from || (to != 0 && lineNumber >= to) ) {
			return;
		}
		if( line.toLowerCase().contains(lowerCasePattern) ) {
			result.add(lineNumber + " " + line);
		}
		// Reaching maxPageSize sets stop, so the base loop reads no further lines and lineNumber
		// counts only the lines read so far.
		if( result.size() == maxPageSize ) {    
			stop = true;
		}
	}
}
