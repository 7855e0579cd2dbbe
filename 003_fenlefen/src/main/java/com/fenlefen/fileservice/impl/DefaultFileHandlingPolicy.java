/*
 * Reacts to each finished upload by copying the uploaded file into the output location that the
 * shared FileSystem derives for it.
 */
package com.fenlefen.fileservice.impl;

import com.fenlefen.fileservice.FileHandlingPolicy;
import com.fenlefen.fileservice.FileServiceSession;
import com.fenlefen.trace.Trace;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class DefaultFileHandlingPolicy implements FileHandlingPolicy {

	private FileSystem fileSystem;
	
	public DefaultFileHandlingPolicy(FileSystem fileSystem){
		this.fileSystem = fileSystem;
	}

	@Override
	public void fileUploaded(FileServiceSession sess, File absFilePath) throws Exception {
		Trace.debug("DefaultFileHandlingPolicy.fileUploaded: " + absFilePath);
		// The file is copied, not moved, so the upload stays in the in directory; getOutFile
		// appends .out and creates the parent directories first.
		FileUtils.copyFile(absFilePath, fileSystem.getOutFile(absFilePath, ".out"));
	}
}
