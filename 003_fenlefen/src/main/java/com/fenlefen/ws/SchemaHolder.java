/*
 * Holds one schema document's text with its system ID, encoding and entity key. getBytes turns the
 * text into bytes in that encoding for parsers.
 */
package com.fenlefen.ws;

import com.fenlefen.es.ESPK;
import com.fenlefen.trace.Trace;

import java.io.UnsupportedEncodingException;

public class SchemaHolder {
	private String sysID;
	private String schema;
	private String encoding;
	private ESPK pk;
	
	public SchemaHolder(String sysID, String encoding, String schema, ESPK pk) {
		this.sysID = sysID;
		this.schema = schema;
		this.encoding = encoding;
		this.pk = pk;
	}
	
	public ESPK getPK() {
		return pk;
	}

	
	public String getSystemID() {
		return sysID;
	}
	
	public String getEncoding() {
		return encoding;
	}
	
	/**
	 * Returns null, after logging, when the encoding name is not supported.
	 */
	public byte[] getBytes() {
		try {
			return schema.getBytes(encoding);
		} catch (UnsupportedEncodingException uce) {
			Trace.error("Couldn't decode schema to bytes",uce);
		}
		return null;
	}
	
}
