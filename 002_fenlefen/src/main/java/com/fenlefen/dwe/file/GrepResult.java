/*
 * Response body for a grep request, serialized as grepResult in the listed property order. process
 * holds a constant string. fileLineCount is the number of lines the scan read, which is smaller
 * than the file's length when the scan stopped at maxPageSize.
 */
package com.fenlefen.dwe.file;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

@XmlRootElement(name="grepResult")
@XmlType(propOrder={"process", "directory", "file", "fileLineCount", "lines"})
public class GrepResult {

	private String process = "todo";
	private String directory;
	private String file;
	private int fileLineCount;
	private List<String> lines;
	
	public GrepResult (String directory, String file, int fileLineCount, List<String> lines) {
		this.directory = directory;
		this.file = file;
		this.fileLineCount = fileLineCount;
		// The list is stored as given, so the list the caller built is the one that gets
		// serialized.
		this.lines = lines;
	}

	public List<String> getLines() {
		return lines;
	}

	public int getFileLineCount() {
		return fileLineCount;
	}

    public String getDirectory() {
        return directory;
    }

    public String getFile() {
        return file;
    }

    public String getProcess() {
        return process;
    }
	
	
}
