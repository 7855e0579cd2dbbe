package com.fenlefen.dwe.file;

import java.util.ArrayList;
import java.util.List;

class ReadLineProcessor extends LineProcessor {

	private List<String> result = new ArrayList<String>();
	private int from;
	private int to;
	private int maxPageSize;
	
	ReadLineProcessor (final int to, final int from, final int maxPageSize) {
		this.to = to < 0 ? 0 : to;
		this.from = from < 0 ? 0 : from;
		this.maxPageSize = maxPageSize;
	}
	
	List<String> getResult() {
		return result;
	}

	@Override
	protected void process (String line) {
		if( lineNumber < from || (to != 0 && lineNumber >= to) ) {
			return;
		}
		result.add(line);
		// This is an equality test, so a maxPageSize of 0 or less never stops the scan.
		if( result.size() == maxPageSize ) {    
			stop = true;
		}
	}
	
	
	
}
