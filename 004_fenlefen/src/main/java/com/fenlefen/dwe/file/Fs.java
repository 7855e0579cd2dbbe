/*
 * Maps logical directory names to File locations and gives read access to plain files in them. The
 * constructor registers the user configuration and trace directories, plus any access-log and
 * audit-log directories found in the entity store. list and getFile resolve names through that map
 * and reject unknown names with UnsupportedOperationException. The configuration directory exposes
 * only envSettings.props, and getFile refuses names that could leave their directory.
 */
package com.fenlefen.dwe.file;

import com.fenlefen.common.Config;
import com.fenlefen.common.Dictionary;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.util.ShorthandKeyFinder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//filesystem abstraction
class Fs {

	/**
	 * Static, yet filled by the constructor, so each new Fs replaces the map that every user sees.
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

	/**
	 * For "conf-dir" only envSettings.props is listed, and only if it exists; otherwise the
	 * regular files directly inside the directory are listed, without subdirectories. A missing
	 * directory gives an empty list, and an unknown name throws.
	 */
	public List<File> list(String dirname) {
		List<File> result = new ArrayList<File>();
		File dir = getDirectory(dirname);
		if (dirname.equals("conf-dir")) {
			File file = new File(dir, "envSettings.props");
			if (file.exists()) {
				result.add(file);
			}

		} else if (dir.exists()) {
			File[] files = dir.listFiles();
			for (File file : files) {
				if (file.isFile()) {
					result.add(file);
				}
			}
		}
		return result;
	}

	/**
	 * Checks run in order: the conf-dir restriction, then the name shape, then existence; every
	 * failure is an UnsupportedOperationException.
	 */
	public File getFile(String dirname, String filename) throws IOException {
		if (dirname.equals("conf-dir") && !filename.equalsIgnoreCase("envSettings.props")) {
			throw new UnsupportedOperationException("File not available: " + dirname + "/" + filename);
		}
		File dir = getDirectory(dirname);
		File result = new File(dir, filename);
		// Ensure filename doesn't point outside the log directory
		if (filename.isEmpty() || ".".equals(filename) || "..".equals(filename)
				|| filename.indexOf(File.separatorChar) > -1 || filename.indexOf('/') > -1
				|| !filename.equals(result.getName())) {
			// Example: "../x" fails on '/', and a name that File reduces to a different last
			// component fails the getName comparison; "app.log" passes all checks.
			throw new UnsupportedOperationException("Access denied: " + dirname + "/" + filename);
		}
		if (!result.exists()) {
			throw new UnsupportedOperationException("File not available: " + dirname + "/" + filename);
		}
		return result;
	}


	private File getDirectory(String dir) {

		File result = dirs.get(dir);
		if (result == null) {
			throw new UnsupportedOperationException("Directory not available: " + dir);
		}
		return result;
	}

	/**
	 * Audit keys are numbered from 0 in the order found; the XML logger directory is added only
	 * when it differs from the text logger's, so if the text logger is absent it becomes
	 * audit-log-dir-0.
	 */
	private Map<String, File> getConfiguredLogDirs(EntityStore es) {
		Map<String, File> result = new HashMap<String, File>();
		File accessLogDir = getDirFromShorthandKey(es,"/[AccessLogger]name=AccessLogger/[AccessLoggerFile]name=AccessLoggerFileDetails");
		if (accessLogDir != null) {
			result.put("access-log-dir", accessLogDir);
		}
		int index = 0;
		File logDir = getDirFromShorthandKey(es,"/[LogManager]name=Logging Configuration/[TextRollOverLogger]name=Text Rollover File Logger");
		if (logDir != null) {
			result.put("audit-log-dir-" + index, logDir);
			index++;
		}
		File xmlLogDir = getDirFromShorthandKey(es, "/[LogManager]name=Logging Configuration/[XMLRollOverLogger]name=Text Rollover File Logger");
		if (xmlLogDir != null && !xmlLogDir.equals(logDir)) {
			result.put("audit-log-dir-" + index, xmlLogDir);
			index++;
		}
		return result;
	}

	/**
	 * Any failure, such as a missing entity or attribute, returns null, so that directory is
	 * simply not registered. directoryName goes through Selector substitution with an empty
	 * dictionary, and a relative result is resolved against VINSTDIR.
	 */
	private File getDirFromShorthandKey(EntityStore es, String key) {
		try {
			ShorthandKeyFinder shkf = new ShorthandKeyFinder(es);
			Entity entity = shkf.getEntity(key);
			String dirName = entity.getStringValue("directoryName");
			dirName = (String) new Selector(dirName, String.class).substitute(Dictionary.empty);
			File result = new File(dirName);
			if (!result.isAbsolute()) {
				result = new File(Config.getVDir("VINSTDIR"), dirName);
			}
			return result;

		} catch (Exception e) {
			return null;
		}
	}
}
