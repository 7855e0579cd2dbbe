/*
 * Maps logical directory names to File locations and serves files from them. The map always holds
 * conf-dir and trace-dir, and adds access and audit log directories read from the entity store.
 * list and getFile resolve a name through getDirectory, which throws UnsupportedOperationException
 * for unknown names.
 */
package com.fenlefen.dwe.file;

import com.fenlefen.common.Config;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.util.ShorthandKeyFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Fs {
	/**
	 * Static, so each construction replaces the map seen by every instance and by every caller of
	 * getDirs.
	 */
	private static Map<String, File> dirs;

	public Fs(EntityStore es) {
		dirs = new HashMap<String, File>();
		dirs.put("conf-dir", Config.getUserConf());
		dirs.put("trace-dir", new File(Config.getVDir("VINSTDIR"), "trace"));
		dirs.putAll(getConfiguredLogDirs(es));
	}
	
	public Map<String, File> getDirs() {
		return dirs;
	}
	
	public List<File> list(String dirname) {
		List<File> result = new ArrayList<File>();
		File dir = getDirectory(dirname);
		// conf-dir exposes only envSettings.props, and only if that file exists.
		if (dirname.equals("conf-dir")) {
			File file = new File(dir, "envSettings.props");
			if (file.exists())
				result.add(file);
		} else if (dir.exists()) {
			// Only regular files are listed, not subdirectories; a missing directory yields an
			// empty list.
			for (File file : dir.listFiles()) {
				if (file.isFile())
					result.add(file);
			}
		}
		return result;
	}
	
	public File getFile(String dirname, String filename) {
		// The name comparison is case-insensitive, so "ENVSETTINGS.PROPS" also passes this check.
		if (dirname.equals("conf-dir") && !filename.equalsIgnoreCase("envSettings.props"))
			throw new UnsupportedOperationException("File not available: " + dirname + " / " + filename);

		// only plain file names directly inside the directory are served
		if (filename.contains("/") || filename.contains("\\") || filename.equals(".."))
			throw new UnsupportedOperationException("File not available: " + dirname + " / " + filename);

		File dir = getDirectory(dirname);
		File result = new File(dir, filename);
		// Missing files are rejected as well, so callers only ever receive an existing file.
		if (!result.exists())
			throw new UnsupportedOperationException("File not available: " + dirname + " / " + filename);
		return result;
	}
	
	private File getDirectory(String dirname) {
		File result = dirs.get(dirname);
		if (result == null) {
			throw new UnsupportedOperationException("Directory not available: " + dirname);
		}
		return result;
	}
	
	private Map<String, File> getConfiguredLogDirs(EntityStore es) {
		Map<String, File> result = new HashMap<String, File>();
		File dir0 = getDirFromShorthandKey(es, "/[AccessLogger]name=AccessLogger/[AccessLoggerFile]name=AccessLoggerFileDetails");
		if (dir0 != null)
			result.put("access-log-dir", dir0);
		// Audit directories are numbered in the order found, so if the text logger is absent, the
		// XML logger's directory becomes audit-log-dir-0.
		int index = 0;
		dir0 = getDirFromShorthandKey(es, "/[LogManager]name=Logging Configuration/[TextRollOverLogger]name=Text Rollover File Logger");
		if (dir0 != null) {
			result.put("audit-log-dir-" + index, dir0);
			index++;
		}
		File dir1 = getDirFromShorthandKey(es, "/[LogManager]name=Logging Configuration/[XMLRollOverLogger]name=Text Rollover File Logger");
		// The second audit directory is skipped when it equals the first, so the same directory is
		// not listed twice.
		if (dir1 != null && !dir1.equals(dir0)) {
			result.put("audit-log-dir-" + index, dir1);
			index++;
		}
		return result;
	}

	/**
	 * Any failure, such as a missing entity or attribute, yields null and that directory is left
	 * out; relative names resolve against the VINSTDIR directory.
	 */
	private File getDirFromShorthandKey(EntityStore es, String key) {
		try {			
			ShorthandKeyFinder shkf = new ShorthandKeyFinder(es);
			Entity entity = shkf.getEntity(key);
			String dirName = entity.getStringValue("directoryName");
			File result = new File(dirName);
			if(!result.isAbsolute()) {
				result = new File(Config.getVDir("VINSTDIR"), dirName);
			}
			return result;
		} catch(Exception ex) {
			return null;
		}
	}
}
