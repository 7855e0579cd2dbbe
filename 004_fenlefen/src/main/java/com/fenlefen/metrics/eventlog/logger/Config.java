/*
 * Holds the event-log settings that EventLogConfig fills from a configuration entity and that
 * Log4j2EventLogger reads when it builds its logger context. Most setters return the instance so
 * calls can be chained. Custom attribute names are split into two sets by whether they contain
 * wildcards. Both sets belong to this object, and their getters return the sets themselves.
 */
package com.fenlefen.metrics.eventlog.logger;

import com.fenlefen.el.Selector;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class Config
{
	/* Enabled */

	public boolean isEnabled()
	{
		return enabled;
	}

	public Config setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		return this;
	}

	/* Header */

	public Header getHeader()
	{
		return header;
	}

	public Config setHeader(Header header)
	{
		this.header = header;
		return this;
	}

	/* Write system event freq (secs) */

	public int getWriteSystemEventFreqSecs()
	{
		return writeSystemEventFreqSecs;
	}

	public Config setWriteSystemEventFreqSecs(int writeSystemEventFreqSecs)
	{
		this.writeSystemEventFreqSecs = writeSystemEventFreqSecs;
		return this;
	}

	/* Dir size poll frequency (secs) */

	public int getDirSizePollFrequencySecs()
	{
		return dirSizePollFrequencySecs;
	}

	public Config setDirSizePollFrequencySecs(int dirSizePollFrequencySecs)
	{
		this.dirSizePollFrequencySecs = dirSizePollFrequencySecs;
		return this;
	}

	/* Dir Size (MB) */

	public int getDirSizeMb()
	{
		return dirSizeMb;
	}

	public void setDirSizeMb(int dirSizeMb)
	{
		this.dirSizeMb = dirSizeMb;
	}

	/* Custom attributes */

	public Set<String> getCustomMessageAttributes()
	{
		return customMessageAttributes;
	}

	public Set<Selector<String>> getCustomSelectorAttributes()
	{
		return customSelectorAttributes;
	}

	/**
	 * Replaces rather than merges. Both sets are emptied first, so names added earlier to either
	 * set are dropped. Each new name then goes through addCustomMessageAttribute, which picks its
	 * set. A null argument throws in the loop after the sets have already been cleared.
	 */
	public Config setCustomMessageAttributes(Set<String> customAttributes)
	{
		customMessageAttributes.clear();
		customSelectorAttributes.clear();
		for(String customAttribute:customAttributes)
			addCustomMessageAttribute(customAttribute);
		return this;
	}

	/**
	 * A name whose Selector reports wildcards is kept as that Selector in
	 * customSelectorAttributes. Any other name is kept as the plain string in
	 * customMessageAttributes, so each name lands in only one of the two sets. Repeated plain
	 * names collapse because the set is a HashSet.
	 */
	public void addCustomMessageAttribute(String attributeName)
	{
		Selector<String> selector = new Selector<String>(attributeName,String.class);
		if (selector.containsWildcards())
			customSelectorAttributes.add(selector);
		else
			customMessageAttributes.add(attributeName);
	}

	// Log4j config file

	public File
	getConfigFile()
	{
		return configFile;
	}

	public Config
	setConfigFile(File configFile)
	{
		this.configFile = configFile;

		return this;
	}

	// Output dir

	public File
	getOutputDir()
	{
		return outputDir;
	}

	public Config
	setOutputDir(File outputDir)
	{
		this.outputDir = outputDir;

		return this;
	}

	@Override
	public String toString()
	{
		// A null configFile is shown as NotDefined. The dir size and poll settings are not part of
		// the string.
		return "Event Log config [enabled=" + enabled + ", configFile= "
				+ (configFile == null ? "NotDefined" : configFile) + ", outputDir=" + outputDir + ", header=" + header
				+
				", writeSystemEventFreqSecs=" + writeSystemEventFreqSecs
				+ ", customMessageAttributes=" + customMessageAttributes + ", customSelectorAttributes="
				+ customSelectorAttributes + "]";
	}

	/**
	 * True by default, so a Config built without setEnabled is treated as enabled by
	 * Log4j2EventLogger.
	 */
	private boolean enabled = true;

	private int writeSystemEventFreqSecs;

	private int dirSizePollFrequencySecs;

	/**
	 * In megabytes. Log4j2EventLogger multiplies this by 1024*1024 and treats a result of zero or
	 * below as no limit set.
	 */
	private int dirSizeMb;

	private Header header;

	/**
	 * Left null unless set, in which case Log4j2EventLogger falls back to its default
	 * eventLog.xml.
	 */
	private File configFile = null;

	private File outputDir;

	private Set<String> customMessageAttributes = new HashSet<String>();

	private Set<Selector<String>> customSelectorAttributes = new HashSet<Selector<String>>();
}
