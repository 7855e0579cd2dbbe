package com.fenlefen.dwe.file;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "listResult")
@XmlType ( propOrder = { "process", "directory", "files" } )
public class ListResult {
	private String process = "todo";
	private String directory;
	// Each entry is serialized with DirectoryEntry's name, length and lastModified order.
	private List<DirectoryEntry> files;
		
	public ListResult(String directory, List<DirectoryEntry> files) {
		this.directory = directory;
		this.files = files;
	}
		
	public String getProcess() {
		return process;
	}
	
	public String getDirectory() {
		return directory;
	}
	
	public List<DirectoryEntry> getFiles() {
		return files;
	}
}
