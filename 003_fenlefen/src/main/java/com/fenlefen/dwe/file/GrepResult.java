package com.fenlefen.dwe.file;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB result of a grep; each line carries its line number as a prefix. Elements are written in
 * propOrder.
 */
@XmlRootElement(name = "grepResult")
@XmlType ( propOrder = { "process", "directory", "file", "fileLineCount", "lines" } )
public class GrepResult {
	// Not set by the constructor, so every result carries this fixed value.
	private String process = "todo";
	private String directory;
	private String file;
	private int fileLineCount;
	private List<String> lines;
		
	public GrepResult(String directory, String file, int fileLineCount, List<String> lines) {
		this.directory = directory;
		this.file = file;
		this.fileLineCount = fileLineCount;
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
