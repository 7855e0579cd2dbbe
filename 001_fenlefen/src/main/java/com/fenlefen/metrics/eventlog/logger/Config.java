/*
 * Holds the event log settings that EventLogConfig reads from the entity store and hands to
 * EventLoggers.create; most setters return this so calls can be chained.
 */
package com.fenlefen.metrics.eventlog.logger;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class Config {
	
	private File configFile;
	private File outputDir;
	private Header header;
	/**
	 * Defaults to true, so a Config built without setEnabled counts as enabled; NoOpEventLogger
	 * turns it off explicitly.
	 */
	private boolean enabled = true;
	private int writeSystemEventFreqSecs;
	/**
	 * Zero in either this or dirSizeMb makes EventLogConfig skip the directory size monitor.
	 */
	private int dirSizePollFrequencySecs;
	private int dirSizeMb;
	private Set <String> customMessageAttributes = new HashSet<String>();

	public File getConfigFile() {
		return configFile;
	}
	
	public Config setConfigFile(File configFile) {
		this.configFile = configFile;
		return this;
	}
	
	public File getOutputDir() {
		return outputDir;
	}
	
	public Config setOutputDir(File outputDir) {
		this.outputDir = outputDir;
		return this;
	}
	
	public Header getHeader() {
		return header;
	}
	
	public Config setHeader(Header header) {
		this.header = header;
		return this;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public Config setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}
	
	public int getWriteSystemEventFreqSecs() {
		return writeSystemEventFreqSecs;
	}
	
	public Config setWriteSystemEventFreqSecs(int writeSystemEventFreqSecs) {
		this.writeSystemEventFreqSecs = writeSystemEventFreqSecs;
		return this;
	}
	
	public int getDirSizePollFrequencySecs() {
		return dirSizePollFrequencySecs;
	}
	
	public Config setDirSizePollFrequencySecs(int dirSizePollFrequencySecs) {
		this.dirSizePollFrequencySecs = dirSizePollFrequencySecs;
		return this;
	}
	
	public int getDirSizeMb(){
		return dirSizeMb;
	}
	
	public void setDirSizeMb(int dirSizeMb) {
		this.dirSizeMb = dirSizeMb;
	}
	
	/**
	 * Returns the live set, so additions through it or addCustomMessageAttribute are seen by
	 * anyone holding it.
	 */
	public Set<String> getCustomMessageAttributes() {
		return customMessageAttributes;
	}
	
	/**
	 * Copies the given elements into the existing set rather than keeping the argument, so later
	 * changes to the caller's set have no effect here; a null argument throws NullPointerException
	 * from addAll.
	 */
	public Config setCustomMessageAttributes(Set<String> customMessageAttributes) {
		this.customMessageAttributes.clear();
		this.customMessageAttributes.addAll(customMessageAttributes);
		return this;
	}
	
	public void addCustomMessageAttribute(String name) {
		customMessageAttributes.add(name);
	}
	
	public String toString() {
		return
			"Event Log config [enabled=" + enabled + ", configFile=" + configFile + ", " +
			"outputDir=" + outputDir + ", header=" + header + ", writeSystemEventFreqSecs=" + writeSystemEventFreqSecs + ", " +
			"customMessageAttributes=" + customMessageAttributes +"]";
	}

}
