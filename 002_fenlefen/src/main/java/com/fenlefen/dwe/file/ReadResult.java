/*
 * Response body for read and tail, serialized as readResult in the listed order. startLineNumber
 * and endLineNumber are zero-based, inclusive bounds of the returned lines. fileLineCount is the
 * number of lines read, which matches the file only when the scan reached the end. Example:
 * reading from 10 with 5 lines returned gives start 10 and end 14.
 */
package com.fenlefen.dwe.file;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

@XmlRootElement(name="readResult")
@XmlType(propOrder={"process", "directory", "file", "startLineNumber", "endLineNumber", "fileLineCount", "lines"})
public class ReadResult {

	private String process = "todo";
	private String directory;
	private String file;
	private int startLineNumber;
	private int endLineNumber;
	private int fileLineCount;
	private List<String> lines;
	
	public ReadResult (String directory, String file, int startLineNumber, int endLineNumber, int fileLineCount, List<String> lines) {
		this.directory = directory;
		this.file = file;
		this.startLineNumber = startLineNumber;
		this.endLineNumber = endLineNumber;
		this.fileLineCount = fileLineCount;
		this.lines = lines;
	}

    public int getStartLineNumber() {
        return startLineNumber;
    }

    public int getEndLineNumber() {
        return endLineNumber;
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
