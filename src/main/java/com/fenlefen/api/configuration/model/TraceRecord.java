package com.fenlefen.api.configuration.model;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * One trace line written during a deployment: when, at which trace level, and its text.
 */
@XmlType(propOrder = {"date", "level", "message"})
public class TraceRecord
{
	/** Time of the trace (ms since the epoch) */
	@XmlElement
	private long date;

	/** Trace level (0 fatal, 2 error, 3 info, 5 debug, 6 data) */
	@XmlElement
	private int level;

	/** Trace text */
	@XmlElement
	private String message;

	/**
	 * Default Constructor
	 */
	public TraceRecord()
	{
	}

	public TraceRecord(long date, int level, String message)
	{
		this.date = date;
		this.level = level;
		this.message = message;
	}

	public long getDate()
	{
		return date;
	}

	public void setDate(long date)
	{
		this.date = date;
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
}
