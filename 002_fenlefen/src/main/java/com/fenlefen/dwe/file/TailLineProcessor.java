/*
 * Keeps the last nofLines lines of a file in a ring buffer of that size and returns them as a
 * ReadResult in file order. index points at the next slot to overwrite, and after the scan that
 * slot holds the oldest kept line.
 */
package com.fenlefen.dwe.file;

import java.util.ArrayList;
import java.util.List;

class TailLineProcessor extends LineProcessor {

	private String dirname;
	private String filename;
	private int nofLines;
	private int index;
	private String [] lastLines;
	
	TailLineProcessor (final String dirname, final String filename, final int nofLines) {
		this.dirname = dirname;
		this.filename = filename;
		this.nofLines = nofLines;
		this.index = 0;
		this.lastLines = nofLines > 0 ? new String[nofLines] : null;		
	}
	
	@Override
	protected void process(String line) {
		// A count of zero or less stops at the first line, and getResult then reports start 0, end
		// -1 and count 0 whatever was read.
		if( nofLines <= 0 ) {
			stop = true;
			return;
		}
		lastLines[index] = line;
		// Example: nofLines 3 with lines a, b, c, d leaves [d, b, c] and index 1.
		index = (index + 1) % nofLines;
	}
	
	ReadResult getResult () {
		
		List<String> result = new ArrayList<>();
		// Walks the ring once from the oldest slot and skips null slots, which remain when the
		// file had fewer lines than nofLines. index ends where it started, so a repeat call gives
		// the same list. Continuing the example, it returns b, c, d with start 4-3=1 and end 3.
		int finalIndex = index;
		
		if( nofLines > 0 ) {
			do {
				if( lastLines[index] != null ) {
					result.add(lastLines[index]);
				}
				index = (index + 1) % nofLines;
			} while ( index != finalIndex);
		}
		
		return new ReadResult(
				dirname,
				filename,
				nofLines > 0 ? lineNumber - result.size() : 0 ,
				nofLines > 0 ? lineNumber - 1 : -1,
				nofLines > 0 ? lineNumber : 0,
				result);
	}

}
