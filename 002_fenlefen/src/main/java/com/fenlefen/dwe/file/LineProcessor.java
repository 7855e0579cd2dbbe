/*
 * Base for line-by-line scans: process(File) reads the file through a buffered reader using the
 * platform default charset and hands each line to the subclass hook, counting lines from zero.
 */
package com.fenlefen.dwe.file;

import com.fenlefen.common.util.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

abstract class LineProcessor {
	protected int lineNumber = 0;
	protected boolean stop;
	
	protected abstract void process (String line);
	
	int getLineNumber() {
		return lineNumber;
	}
	
	
	
	void process (final File file) throws Exception {
		// Only stop is reset, not lineNumber, so reusing an instance on another file continues the
		// numbering.
		this.stop = false;
		FileInputStream fis = null;
		try {
			fis  = new FileInputStream(file);
			try(BufferedReader in = new BufferedReader(new InputStreamReader(fis)))  {
				String line;
				// lineNumber rises after the hook, so inside process(line) it is the current
				// line's zero-based index. When a subclass sets stop, one more line is read and
				// then dropped without being counted.
				while( (line = in.readLine()) != null && ! stop) {
					process(line);
					lineNumber++;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			IOUtil.closeQuietly(fis);
		}
	}
	
	

}
