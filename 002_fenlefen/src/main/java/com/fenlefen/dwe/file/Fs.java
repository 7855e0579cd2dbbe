/*
 * Maps logical directory names to real directories and resolves listing and file requests against
 * that map. The constructor fills the map once with an optional configuration directory, a trace
 * directory under the install root, and log directories found in the entity store by shorthand
 * key. Both list and getFile go through getDirectory, so a name missing from the map fails with
 * UnsupportedOperationException. getFile also refuses names that contain a path separator or equal
 * "..", and allows only one properties file in the configuration directory.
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

/**
 * describe the api server directories that are available
 * describe the files that are available for each directory
 * describe the act of getting a specific file
 */
class Fs {
	
	/**
	 * Shorthand keys for the entities whose directoryName field gives the access log directory and
	 * the two rollover logger directories.
	 */
	private final static String SHK_ACCESS_LOGGER_FILE       = "/[AccessLogger]name=AccessLogger/[AccessLoggerFile]name=AccessLoggerFileDetails";
	private final static String SHK_TEXT_ROLLOVER_LOGGER     = "/[LogManager]name=Logging Configuration/[TextRollOverLogger]name=Text Rollover File Logger";
	private final static String SHK_XML_ROLLOVER_LOGGER      = "/[LogManager]name=Logging Configuration/[XMLRollOverLogger]name=Text Rollover File Logger";
	
	/**
	 * Keys are conf-dir, trace-dir, access-log-dir and audit-log-dir-N, and the map is filled only
	 * in the constructor.
	 */
	private final Map<String, File> dirs; // mapping of a logical name (for dir) to the actual dir with resolved path
	/**
	 * Read from a system property when the object is built; it defaults to true when the property
	 * is unset, and any value other than "true" (case-insensitive) leaves conf-dir out.
	 */
	private final Boolean includeConfDirectory = Boolean.parseBoolean(System.getProperty("com.fenlefen.dwe.file.Service.includeConfDirectory", Boolean.TRUE.toString()));
	
	Fs (EntityStore es) {	
		dirs = new HashMap<String, File>();
		if( includeConfDirectory ) {
				dirs.put("conf-dir",  Config.getUserConf());
		}
		dirs.put("trace-dir", new File(Config.getVDir("VINSTDIR"), "trace"));
		// Keys from the store lookup differ from conf-dir and trace-dir, so nothing added above is
		// overwritten.
		dirs.putAll( getConfiguredLogDirs( es ));
	}
	
	/**
	 * 
	 * @return a map logicalName -> location
	 */
	public Map<String, File> getDirs() {
	    return dirs;
	}

	/**
	 * 
	 * @param dirname logical directory name
	 * @return the regular files directly in the directory (subdirectories are skipped).
	 */
	public List<File> list (String dirname) {
		List<File> result = new ArrayList<>();
		// An unknown name throws here, before the disk is touched.
		File dir = getDirectory(dirname);
        // For conf-dir only envSettings.props is listed, even when the directory holds other
        // files, and the list is empty if that file is absent.
        if( dirname.equals("conf-dir") && includeConfDirectory) {
        	// only return envSettings.props if we are dealing with the conf directory
        	File file = new File(dir, "envSettings.props");
        	if( file.exists() ) { 
				result.add(file);
			}
		} else if( dir.exists() ) {
			for( File file : dir.listFiles() ) {
				if( file.isFile() ) { 
					result.add(file);
				}
			}
		}
		return result;
	}
	
	public File getFile (String dirname, String filename)  throws IOException {
        // The match ignores case, so ENVSETTINGS.PROPS passes this check, and the check runs
        // before the directory lookup.
        if( dirname.equals("conf-dir") && ! filename.equalsIgnoreCase("envSettings.props") ) {
            throw new UnsupportedOperationException("File not available: " + dirname + "/" + filename);
        }
		File dir = getDirectory(dirname);
		// Example: "sub/a.log" and ".." are refused here, while "a..log" is accepted because only
		// the exact name ".." is checked.
		if( filename.indexOf(File.separator) > -1 || filename.indexOf('/') > -1 || filename.equals("..") ) {
	        throw new UnsupportedOperationException("Access denied: " + dirname + "/" + filename);
		}
		File result =  new File( dir, filename );
		// A missing file fails here, so callers get back only a path that existed when it was
		// checked.
		if( ! result.exists() ) {
		    throw new UnsupportedOperationException("File not available: " + dirname + "/" + filename);
		}
		return result;
	}
	
	private File getDirectory (String dirname) {
	    File result = dirs.get(dirname);
	    if( result == null ) {
	        throw new UnsupportedOperationException("Directory not available: " + dirname);
	    }
        return result;
	}
    
	/**
	 * Audit keys are numbered in the order they are found, with no gaps. If the text lookup fails
	 * and the XML lookup succeeds, the XML directory becomes audit-log-dir-0, and if both resolve
	 * to the same path only audit-log-dir-0 is added.
	 */
	private Map<String, File> getConfiguredLogDirs(final EntityStore es) {
	    Map<String, File> result = new HashMap<>();
	    File accessLogDir = getDirFromShorthandKey(es, SHK_ACCESS_LOGGER_FILE);
	    if( accessLogDir != null ) {
	        result.put("access-log-dir", accessLogDir);
	    }
        int index = 0;
        File textAuditDir = getDirFromShorthandKey(es, SHK_TEXT_ROLLOVER_LOGGER);
        if( textAuditDir != null ) {
            result.put("audit-log-dir-" + index, textAuditDir);
            index++;
        }
        File xmlAuditDir = getDirFromShorthandKey(es, SHK_XML_ROLLOVER_LOGGER);
        if( xmlAuditDir != null && ! xmlAuditDir.equals(textAuditDir) ) {
            result.put("audit-log-dir-" + index, xmlAuditDir);
            index++;
        }
        return result;
	}
	
	/**
	 * Any exception, such as a missing entity, a missing field or a failed substitution, returns
	 * null, which the caller treats as no such directory.
	 */
	private File getDirFromShorthandKey(final EntityStore es, final String key) {
	    try {
	        ShorthandKeyFinder shkf = new ShorthandKeyFinder(es);
	        Entity entity = shkf.getEntity(key);
	        String dirName = entity.getStringValue("directoryName");
	        // The raw directoryName is run through Selector substitution with an empty dictionary,
	        // and a result that is still relative is then resolved against the VINSTDIR directory.
	        dirName = (String)new Selector(dirName, String.class).substitute(Dictionary.empty);
	        File result = new File(dirName);
	        if( ! result.isAbsolute() ) {
	            result = new File(Config.getVDir("VINSTDIR"), dirName);
	        }
	        return result;
	    } catch (Exception e) {
	        return null;
	    }
	}
	
	
	
}
