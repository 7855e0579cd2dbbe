/*
 * JAXB "file" element holding a name, plus a byte length and last-modified time copied from a File
 * at construction, serialized in that order.
 */
package com.fenlefen.dwe.file;

import java.io.File;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "file")
@XmlType ( propOrder = { "name", "length", "lastModified" } )
public class DirectoryEntry {
	private String name;
	private long length;
	private long lastModified;

	// Required by JAXB.
	protected DirectoryEntry() {
	}

	public DirectoryEntry(File file) {
		this.name = file.getName();
		this.length = file.length();
		this.lastModified = file.lastModified();
	}
	
	// Used for directory listings, where the name is a logical key rather than the file's own
	// name; java.io.File reports 0 for length and lastModified of a missing path.
	public DirectoryEntry(String logicalName, File file) {
		this.name = logicalName;
		this.length = file.length();
		this.lastModified = file.lastModified();
	}

	public String getName() {
		return name;
	}
	public long getLength() {
		return length;
	}
	public long getLastModified() {
		return lastModified;
	}
}
