/*
 * Saves objects as pretty-printed JSON files and loads them back with Jackson. Every write
 * overload ends in the File-based one. That overload can first rename an existing file to a
 * versioned backup; a fromVersion of -1 means no backup. I/O errors on write are traced, not
 * thrown. read gives null for a missing or unparsable file.
 */
package com.fenlefen.api;

import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;

public class JSONOnDisk<T> {

	public void write(T obj, File dir, String filename) {
		write(obj, dir, filename, -1, null);
	}
	
	public void write(T obj, File file) {
		write(obj, file, -1, null);
	}
	
	public String asString(T obj) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        ObjectWriter writer = mapper.defaultPrettyPrintingWriter();
        return writer.writeValueAsString(obj);
	}
	
	public void write(T obj, File dir, String filename, int fromVersion, String backupFilename) {
		
		File jsonFile = new File(dir, filename);
		write(obj, jsonFile, fromVersion, backupFilename);

	}
	
	public void write(T obj, File jsonFile, int fromVersion, String backupFilename) {
		
		try {
			if(!jsonFile.exists()) {
				jsonFile.createNewFile();
			} else {
				
				if(fromVersion != -1) {
					// Back up the existing file under a versioned name.
					File dir = jsonFile.getParentFile();
					// The backup name is the prefix, then the version number, then .json: prefix
					// "cfg" with version 3 gives cfg3.json in the same directory.
					File oldJSONVersionFile = new File(dir, backupFilename + fromVersion + ".json");
					// After a successful rename the original path no longer exists, and the stream
					// opened below creates it afresh.
					if(!jsonFile.renameTo(oldJSONVersionFile)) {
						Trace.error("Fail to rename " + jsonFile.getPath() + " to " + oldJSONVersionFile.getPath());
					}
				}
			}
			
			FileOutputStream fos = new FileOutputStream(jsonFile);
			
			String jsonStr = asString(obj);
			fos.write(jsonStr.getBytes());
			fos.close();
			if(Trace.isDebugEnabled() ) {
				Trace.debug("JSON written to '" + jsonFile.toString() + "'");
			}
		} catch (IOException e) {
			Trace.error(e);
		}
		
	}
	
	public T read(File jsonFile, Class<T> c) {
		T jsonObj = null;
		
		if(!jsonFile.exists())
			return null;
    	
        ObjectMapper mapper = new ObjectMapper();
    	
    	try {
    		jsonObj = mapper.readValue(jsonFile, c);
    	} catch (Exception e) {
    		Trace.error(e);
    	}
    	return jsonObj;
	}
	
	public T read(File dir, String filename, Class<T> c) {
		
		File jsonFile = new File(dir, filename);
		
		return read(jsonFile, c);
		
	}

}
