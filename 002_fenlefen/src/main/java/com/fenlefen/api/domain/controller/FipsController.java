/*
 * Switches FIPS mode on or off by editing the node manager and startinstance launch scripts, and
 * reports the current state. Enabling inserts -DFIPS into each script line that launches the
 * vshell with -v; on the node manager script it also sets the fips helper line to "on", adding
 * that line if it is absent. Disabling removes -DFIPS and sets the helper line to "off". Status
 * combines three checks: whether both scripts carry -DFIPS, what the native method reports about
 * the running process, and whether the jce directory holds the expected toolkit jars. Script
 * names, the vshell name and the helper line are chosen per platform in the constructor.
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
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

public class FipsController extends AbstractDomainController {

    static {
        // The native library must be loaded before runningFipsMode is called; the static block
        // runs it once, when the class is initialized.
        System.loadLibrary("jnimisc");
    }

    public native boolean runningFipsMode();

    private String bindir = Config.getBinDir().toString();
    private Path nmscript = Paths.get(bindir,"nodemanager");
    private Path stinst = Paths.get(bindir,"startinstance");
    private String vshell = "vshell";
    private Path jce = Paths.get(Config.getSystemLib().toString(), "jce");
    private Path jceinactive = Paths.get(Config.getSystemLib().toString(),"jce-inactive");
    private String vshellNoFips;
    private String vshellWithFips;
    private String addRegex;
    private String addReplacement;
    /**
     * The helper line written into the node manager script. Each line is written with a trailing "
     * on" or " off".
     */
    private String jarScript = "`dirname \"$0\"`/fips";
    /**
     * Regex form of jarScript, with the $ and backslashes escaped, used to find an existing helper
     * line whatever its trailing argument is.
     */
    private String jarScriptLine = "^`dirname \"\\$0\"`/fips.*";


    public FipsController() {
        // adapt to windows
        if (Config.isWindows()) {
            nmscript = Paths.get(bindir,"nodemanager.bat");
            stinst = Paths.get(bindir,"startinstance.bat");
            vshell = "vdaemonshell.exe";
            jarScript = "call %~dp0\\fips.bat";
            jarScriptLine = "^call %~dp0\\\\fips\\.bat.*";
        }
        // Matches a line with the vshell name followed by a quote and later -v, but only when
        // -DFIPS appears nowhere on the line. This lookahead stops adding the switch twice.
        vshellNoFips = "(?!.*-DFIPS.*).*"+vshell+"\".*-v.*";
        vshellWithFips = ".*"+vshell+"\".*-DFIPS.*";
        // Group 1 captures the text between the closing quote after vshell and -v. For example,
        // vshell" -x -v becomes vshell" -DFIPS -x -v.
        addRegex = vshell + "\"(.*)-v";
        addReplacement = vshell + "\" -DFIPS$1-v";
    }

    public void enableFipsSwitch() throws FileNotFoundException, IOException {
        // Only the node manager script gets the helper line; the startinstance script only gets
        // -DFIPS inserted.
        addSwitchToNodemanager();
        addSwitchToStartinstance();
    }

    public void disableFipsSwitch() throws FileNotFoundException, IOException {
        removeSwitch(nmscript);
        removeSwitch(stinst);
    }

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


    /**
     * The switch counts as enabled only when both scripts contain -DFIPS on some line; a match in
     * just one script returns false.
     */
    public boolean isSwitchEnabled() throws FileNotFoundException, IOException {

        boolean nmEnabled = false;
        boolean stEnabled = false;

        List<String> lines = Files.readAllLines(nmscript, StandardCharsets.UTF_8);
        for (String line : lines) {
            if(line.contains("-DFIPS"))
                nmEnabled = true;

        }
        lines = Files.readAllLines(stinst, StandardCharsets.UTF_8);
        for (String line : lines) {
            if(line.contains("-DFIPS"))
                stEnabled = true;

        }
        return (nmEnabled && stEnabled);
    }

    public boolean isFipsJarEnabled() throws IOException {
        // True only when exactly two files in the jce directory match the entrust toolkit and
        // adapter name patterns. Zero, one or three matches all give false.
        return getEntrustJars(jce).size() == 2;
    }

    /**
     * Throws a 403 response unless the local service is a node manager, so callers check this
     * before editing scripts.
     */
    public void checkAccess() {
        if (!isLocalServiceNodeManager())
            ApiUtil.throwWebApplicationException(Response.status(Response.Status.FORBIDDEN).build(), "FIPS switch modify can only be called on a NodeManager");
    }
    private void addSwitchToNodemanager() throws IOException {
        Trace.debug("Adding FIPS mode switch");
        boolean modified = false;
        boolean jarScriptSet = false;
        List<String> lines = Files.readAllLines(nmscript, StandardCharsets.UTF_8);
        ListIterator<String> it = lines.listIterator();
        Trace.indentEnter();
        try{
            while(it.hasNext()) {
                String line = it.next();
                Trace.debug("line: " + line);
                // Rewrites the existing helper line to end in " on" unless it already does. Once
                // seen, it also stops a second helper line from being inserted below.
                if(line.matches(jarScriptLine)){
                    if(!line.matches(Pattern.quote(jarScript)+" on$")) {
                        it.set(jarScript+" on");
                        Trace.debug("line after mod: " + jarScript + " on");
                        modified = true;
                    }
                    jarScriptSet = true;
                }
                if(line.matches(vshellNoFips)) {
                    // No helper line came before this launch line. It steps back, adds the helper
                    // line in front, then moves forward again. The next() is required because
                    // set() must follow a next() or previous() once add() has been called. It also
                    // makes set() replace the launch line and not the inserted one.
                    if(!jarScriptSet) {
                        Trace.debug("Inserting line before '"+jarScript+" on'");
                        it.previous();
                        it.add(jarScript+" on");
                        it.next();
                    }
                    //insert -DFIPS
                    line = line.replaceAll(addRegex, addReplacement);
                    it.set(line);
                    modified = true;
                    Trace.debug("line after mod: " + line);
                }
            }
        }
        finally {
            Trace.indentLeave();
        }
        // The file is rewritten only when a line changed, so a second enable call leaves the
        // script untouched.
        if(modified) {
            Trace.info("Added FIPS mode switch to nodemanager");
            writeLines(nmscript, lines);
        } else {
            Trace.info("FIPS mode switch is already enabled in nodemanager");
        }
    }

    private void addSwitchToStartinstance() throws IOException {
        Trace.debug("Adding FIPS mode switch");
        boolean modified = false;
        List<String> lines = Files.readAllLines(stinst, StandardCharsets.UTF_8);
        ListIterator<String> it = lines.listIterator();
        Trace.indentEnter();
        try{
            while(it.hasNext()) {
                String line = it.next();
                Trace.debug("line: " + line);

                if(line.matches(vshellNoFips)) {
                    //insert -DFIPS
                    line = line.replaceAll(addRegex, addReplacement);
                    it.set(line);
                    modified = true;
                    Trace.debug("line after mod: " + line);
                }
            }
        }
        finally {
            Trace.indentLeave();
        }
        if(modified) {
            Trace.info("Added FIPS mode switch to startinstance");
            writeLines(stinst, lines);
        } else {
            Trace.info("FIPS mode switch is already enabled in startinstance");
        }
    }

    private void removeSwitch(Path path) throws IOException {
        Trace.debug("Removing FIPS mode switch");
        Trace.indentEnter();
        boolean modified = false;

        List<String> lines = Collections.emptyList();
        try{
            lines = Files.readAllLines(path, StandardCharsets.UTF_8);
            ListIterator<String> it = lines.listIterator();

            while(it.hasNext()) {
                String line = it.next();
                if(Trace.isDebugEnabled())
                    Trace.debug("line: " + line);
                // The line is rewritten to " off" only when it does not already end that way. This
                // avoids marking the file modified without need.
                if(line.matches(jarScriptLine) && (!line.matches(Pattern.quote(jarScript)+ " off$"))) {
                    it.set(jarScript+" off");
                    if(Trace.isDebugEnabled())
                        Trace.debug("line after mod: " + jarScript+" off");
                    modified = true;
                }
                if(line.matches(vshellWithFips)) {
                    //delete -DFIPS
                    line = line.replaceAll(" -DFIPS", "");
                    it.set(line);
                    modified = true;
                    Trace.debug("line after mod: " + line);
                }
            }
        } finally {
            Trace.indentLeave();
        }

        if(modified) {
            Trace.info("Removed FIPS mode switch from '"+path+"'");
            Trace.info("Writing new contents to '"+path+"'");
            Files.write(path, lines, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } else {
            Trace.info("FIPS mode switch not present at '"+path+"'");
        }
    }

    private List<Path> getEntrustJars(Path dir) throws IOException {
        return getFilesInDir(dir,"{enttoolkit,jce-entrust-adapter}*.jar");
    }

    private List<Path> getIaikJars(Path dir) throws IOException {
        return getFilesInDir(dir,"{iaik_jce,jce-iaik-adapter}*.jar");
    }

    /**
     * Lists the entries of dir whose names match the glob. The try-with-resources closes the
     * directory stream even when iteration fails. The error is logged and rethrown, so the caller
     * sees the IOException.
     */
    private List<Path> getFilesInDir(Path dir, String glob)  throws IOException{
        if(Trace.isDebugEnabled())
            Trace.debug("Listing files in dir '"+dir+"' matching glob '"+glob+"'");
        Trace.indentEnter();
        List<Path> result = new ArrayList<Path>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, glob)) {
            for (Path entry: stream) {
                if(Trace.isDebugEnabled())
                    Trace.debug("Adding entry '"+entry+"' to list");
                result.add(entry);
            }
        } catch (IOException e) {
            Trace.error("Could not read contents of '" + dir.toString() +"'");
            throw e;
        }
        if(Trace.isDebugEnabled())
            Trace.debug(result.size()+" files added to result");
        Trace.indentLeave();
        return result;
    }

    private void moveFileToDir(Path file, Path dir) throws IOException {
        Trace.debug("moving "+file.toString()+" to "+dir.toString());
        try {
            Files.move(file, dir.resolve(file.getFileName()));
        } catch (IOException e) {
            Trace.error("Could not move '" + file.toString() + "' to '" + dir.toString()+"'");
            throw e;
        }
    }

    /**
     * CREATE with TRUNCATE_EXISTING replaces the whole file with the given lines, and creates it
     * if it is missing.
     */
    private void writeLines(Path path, List<String> lines) throws IOException{
        Trace.info("Writing new contents to '"+path+"'");
        Files.write(path, lines, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }


}
