/*
 * Reports and toggles a FIPS switch kept in the node manager and start-instance launch scripts.
 * Enabling rewrites each script's vshell launch line to carry -DFIPS right after the quoted
 * executable, and in the node manager script also sets the line that calls the neighbouring fips
 * script to "on", inserting it before the launch line when none came earlier. Disabling strips
 * -DFIPS from both scripts and sets any fips line to "off". Every edit reads the whole file into a
 * list, changes it through a ListIterator and rewrites the file only if something changed. Status
 * combines the script check, a native check of the running process and a count of provider jars in
 * the jce directory.
 */
package com.fenlefen.api.domain.controller;

import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.domain.model.FipsStatus;
import com.fenlefen.common.Config;
import com.fenlefen.trace.Trace;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import javax.ws.rs.core.Response;

public class FipsController extends AbstractDomainController {
	
    private String bindir = Config.getBinDir().toString();
    private Path nmscript = Paths.get(bindir, "nodemanager");
    private Path stinst = Paths.get(bindir, "startinstance");
    private String vshell = "vshell";
    private Path jce = Paths.get(Config.getSystemLib().toString(), "jce");
    private Path jceinactive = Paths.get(Config.getSystemLib().toString(), "jce-inactive");
    private String addRegex;
    private String addReplacement;
    private String vshellNoFips;
    private String vshellWithFips;
    /**
     * Command that runs the fips script from the calling script's own directory; " on" or " off"
     * is appended whenever it is written.
     */
    private String jarScript = "`dirname \"$0\"`/fips";
    /**
     * Regex for any line starting with that command, whatever its argument; the $ is escaped for
     * the regex, and on Windows so are the backslash and dot.
     */
    private String jarScriptLine = "^`dirname \"\\$0\"`/fips.*";
    

    
    static {
        // Loads the native library behind runningFipsMode; class loading fails if it cannot be
        // found.
        System.loadLibrary("jnimisc");
    }

    public FipsController() {
        if (Config.isWindows()) {
            this.nmscript = Paths.get(bindir, "nodemanager.bat");
            this.stinst = Paths.get(bindir, "startinstance.bat");
            this.vshell = "vdaemonshell.exe";
            this.jarScript = "call %~dp0\\fips.bat";
            this.jarScriptLine = "^call %~dp0\\\\fips\\.bat.*";
        }
        // Built here rather than at the field declarations so they use the Windows vshell name
        // when it applies. The leading lookahead rejects any line already containing -DFIPS, then
        // a match needs the vshell name, a quote and a later -v.
        vshellNoFips = "(?!.*-DFIPS.*).*" + vshell + "\".*-v.*";
        vshellWithFips = ".*" + vshell + "\".*-DFIPS.*";
        addRegex = vshell + "\"(.*)-v";
        addReplacement = vshell + "\" -DFIPS$1-v";
    }
    
    /**
     * Implemented in the jnimisc library; its result is reported unchanged as the running-in-mode
     * flag.
     */
    public native boolean runningFipsMode();

    /**
     * Each script is written separately, so an IOException on startinstance leaves an already
     * rewritten nodemanager in place.
     */
    public void enableFipsSwitch() throws FileNotFoundException, IOException {
        addSwitchToNodemanager();
        addSwitchToStartinstance();
    }
    
    public void disableFipsSwitch() throws FileNotFoundException, IOException {
        removeSwitch(nmscript);
        removeSwitch(stinst);
    }

    /**
     * Reads both scripts and lists the jce directory, so a missing file or directory surfaces as
     * an IOException.
     */
    public void updateStatus(FipsStatus status) throws FileNotFoundException, IOException {
        status.setSwitchEnabled(isSwitchEnabled());
        status.setRunningInMode(runningFipsMode());
        status.setJarsEnabled(isFipsJarEnabled());
    }
    
    public FipsStatus getStatus() throws FileNotFoundException, IOException {
        FipsStatus status = new FipsStatus();
        updateStatus(status);
        return status;
    }

    // Checks if node manager and start instance scripts have -DFIPS in their vmargs.
    public boolean isSwitchEnabled() throws FileNotFoundException, IOException {
        boolean nm = false;
        boolean st = false;
        for (String line : Files.readAllLines(nmscript, StandardCharsets.UTF_8)) { 
            if(line.contains("-DFIPS")) nm = true;
        }
        for (String line : Files.readAllLines(stinst, StandardCharsets.UTF_8)) {
            if (line.contains("-DFIPS")) st = true;
        }
        // Any line containing -DFIPS counts, wherever it sits; the switch is on only when both
        // scripts have one.
        return (nm && st);
    }
    
    public boolean isFipsJarEnabled() throws IOException {
    	// True only for exactly two matching jars, e.g. one enttoolkit jar and one
    	// jce-entrust-adapter jar; three matches give false.
    	if(getEntrustJars(this.jce).size() == 2) return true;
    	return false;
    }
    
    /**
     * Throws a 403 through ApiUtil when the local service is not a node manager.
     */
    public void checkAccess() {
        if (!isLocalServiceNodeManager()) {
            ApiUtil.throwWebApplicationException(Response.status(Response.Status.FORBIDDEN).build(),
                    "FIPS switch modify can only be called on a NodeManager");
        }
    }
    
    private void addSwitchToNodemanager() throws IOException {
        Trace.debug("Adding FIPS mode switch");
        boolean modified = false;
        boolean jarScriptSet = false;
        List<String> lines = Files.readAllLines(nmscript, StandardCharsets.UTF_8);
        ListIterator<String> it = lines.listIterator();
        Trace.indentEnter();
        try {
            while (it.hasNext()) {
                String line = it.next();
                Trace.debug("line: " + line);
                if (line.matches(jarScriptLine)) { 
                	// Rewritten only when it differs, so an already enabled file leaves modified
                	// false and is not written again.
                	if(!line.equals(jarScript + " on")) {
                    	it.set(jarScript + " on");
                    	Trace.debug("line after mod: " + jarScript + " on");
                    	modified = true;
                    }
                	// Only a fips line seen earlier in the file stops the insert before the launch
                	// line.
                	jarScriptSet = true;
                }
                if (line.matches(vshellNoFips)) {
                	if(!jarScriptSet) {
                		Trace.debug("Inserting line before '" + jarScript + " on'");
                		// previous() steps back over the launch line so add() inserts before it;
                		// next() then returns the launch line again, which set() needs, since
                		// set() directly after add() throws IllegalStateException.
                		it.previous();
            			it.add(jarScript + " on");
            			it.next();
                	}
                    // Example: vshell" -Xmx256m -v becomes vshell" -DFIPS -Xmx256m -v; the greedy
                    // group keeps everything up to the last -v.
                    line = line.replaceAll(addRegex, addReplacement);
                    it.set(line);
                    modified = true;
                    Trace.debug("line after mod: " + line);
                }
            }
        } finally {
            Trace.indentLeave();
        }
        if (modified) {
            Trace.info("Added FIPS mode switch to nodemanager");
            writeLines(nmscript, lines);
        }
    }
    
    /**
     * Same launch-line edit as for the node manager, but this script gets no fips line.
     */
    private void addSwitchToStartinstance() throws IOException {
        Trace.debug("Adding FIPS mode switch");
        boolean modified = false;
        List<String> lines = Files.readAllLines(stinst, StandardCharsets.UTF_8);
        ListIterator<String> it = lines.listIterator();
        Trace.indentEnter();
        try {
            while (it.hasNext()) {
                String line = it.next();
                Trace.debug("line: " + line);
                if (line.matches(vshellNoFips)) {
                    line = line.replaceAll(addRegex, addReplacement);
                    it.set(line);
                    modified = true;
                    Trace.debug("line after mod: " + line);
                }
            }
        } finally {
            Trace.indentLeave();
        }
        if (modified) {
            Trace.info("Added FIPS mode switch to startinstance");
            writeLines(stinst, lines);
        }
    }
    
    private void removeSwitch(Path path) throws IOException {
        boolean modified = false;
        // Reading happens inside the try so the trace indentation is restored even when reading
        // fails.
        List<String> lines = Collections.emptyList();
        Trace.debug("Removing FIPS mode switch");
        Trace.indentEnter();
        try {
        	lines = Files.readAllLines(path, StandardCharsets.UTF_8);
            ListIterator<String> it = lines.listIterator();
            while (it.hasNext()) {
                String line =  it.next();
                
                if (Trace.isDebugEnabled()) Trace.debug("line: " + line);
                // Any fips line is forced to " off"; unlike enabling, none is inserted when
                // absent.
                if (line.matches(jarScriptLine)) {
                	if(!line.equals(jarScript + " off")) {
	                	it.set(jarScript + " off");
	                	if (Trace.isDebugEnabled()) Trace.debug("line after mod: " + jarScript + " off");
	                	modified = true;
                	}
                }
                if (line.matches(vshellWithFips)) {    
                    // Removes every " -DFIPS" on the line, reversing addReplacement: vshell"
                    // -DFIPS -Xmx256m -v becomes vshell" -Xmx256m -v.
                    line = line.replaceAll(" -DFIPS", "");
                    it.set(line);
                    modified = true;
                    Trace.debug("line after mod: " + line);
                }
            }
        } finally {
            Trace.indentLeave();
        }
        if (modified) {
            Trace.info("Writing new contents to '" + path + "'");
            Files.write(path, lines, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);
        }
    }
    
    private List<Path> getEntrustJars(Path dir) throws IOException {
        // The brace glob picks any .jar whose name starts with either prefix.
        return getFilesInDir(dir, "{enttoolkit,jce-entrust-adapter}*.jar");
    }

    private List<Path> getIaikJars(Path dir) throws IOException {
        return getFilesInDir(dir, "{iaik_jce,jce-iaik-adapter}*.jar");
    }

    /**
     * Lists only direct entries matching the glob, in the order the directory stream yields them;
     * a missing directory is logged and its IOException rethrown.
     */
    private List<Path> getFilesInDir(Path dir, String glob) throws IOException {
        List<Path> result = new ArrayList<Path>();
        if (Trace.isDebugEnabled()) Trace.debug("Listing files in dir '" + dir + "' matching glob '" + glob + "'");
        Trace.indentEnter();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, glob)) {
	    for (Path entry : stream) {
		if (Trace.isDebugEnabled()) Trace.debug("Adding entry '" + entry + "' to list");
		result.add(entry);
	    }
        } catch (IOException e) {
        	Trace.error("Could not read contents of '" + dir.toString() + "'");
            throw e;
        } finally {
        	Trace.indentLeave();
        }
        if (Trace.isDebugEnabled()) Trace.debug(result.size() + " files added to result");
        return result;
    }
    
    private void moveFileToDir(Path file, Path dir) throws IOException {
        Trace.debug("moving " + file.toString() + " to " + dir.toString());
        try {
            // Keeps the file name; without options the move fails if that name already exists in
            // the target directory.
            Files.move(file, dir.resolve(file.getFileName()));
        } catch (IOException e) {
        	Trace.error("Could not move '" + file.toString() + "' to '" + dir.toString() + "'");
            throw e;
        }
    }
    
    private void writeLines(Path path, List<String> lines) throws IOException {
    	Trace.info("Writing new contents to '" + path + "'");
        // readAllLines dropped the line terminators, so Files.write appends the platform separator
        // after each line and truncates the old content.
        Files.write(path, lines, StandardCharsets.UTF_8, 
			StandardOpenOption.CREATE,
			StandardOpenOption.TRUNCATE_EXISTING);
    }
}
