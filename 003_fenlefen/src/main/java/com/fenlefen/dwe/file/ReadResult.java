package com.fenlefen.dwe.file;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "readResult")
@XmlType ( propOrder = { "process", "directory", "file", "startLineNumber", "endLineNumber", "fileLineCount", "lines" } )
public class ReadResult {
	private String process = "todo";
	private String directory;
	private String file;
	// Both bounds are computed by the caller from how many lines were returned, so an empty page
	// gives an end one below the start, e.g. start 10 and end 9.
	private int startLineNumber;
	private int endLineNumber;
	private int fileLineCount;
	private List<String> lines;
		
	public ReadResult(String directory, String file, int startLineNumber, int endLineNumber, int fileLineCount, List<String> lines) {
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
