/*
 * Response body listing the entries of one directory, or the directory map itself when directory
 * is "/", serialized as listResult by field access with process, directory and files in that
 * order.
 */
package com.fenlefen.dwe.file;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

@XmlRootElement(name="listResult")
@XmlType(propOrder={"process", "directory", "files"})
@XmlAccessorType(XmlAccessType.FIELD)
public class ListResult {

	private String process = "todo";
	private String directory;
	private List<DirectoryEntry> files;
	
	// Required by the XML binding.
	private ListResult () {
	}

	public ListResult (String directory, List<DirectoryEntry> files) {
		this.directory = directory;
		// The list is stored as given, not copied.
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
