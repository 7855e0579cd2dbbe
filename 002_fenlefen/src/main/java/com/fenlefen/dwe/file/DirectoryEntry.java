/*
 * Holds a name, a size in bytes and a modification time for one file or directory, bound by field
 * access to an XML element named file with the properties in the order name, length, lastModified.
 * Every value is read once when the object is built.
 */
package com.fenlefen.dwe.file;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.File;

@XmlRootElement(name="file")
@XmlType(propOrder={"name", "length", "lastModified"})
@XmlAccessorType(XmlAccessType.FIELD)
public class DirectoryEntry {

	private String name;
	private long   length;
	private long   lastModified;

	// Required by the XML binding.
	private DirectoryEntry () {
	}
	
	public DirectoryEntry (File file) {
		this.name         = file.getName();
		this.length       = file.length();
		this.lastModified = file.lastModified();
	}

	// The name comes from the caller rather than from the file, so a directory can be listed under
	// its logical key, while length and lastModified are still read from the real path.
	public DirectoryEntry (String logicalName, File file) {
		this.name         = logicalName;
		this.length       = file.length();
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
