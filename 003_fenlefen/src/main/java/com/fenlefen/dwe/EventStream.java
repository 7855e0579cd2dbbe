/*
 * Sends every byte written to the correlation id's event log under a fixed tag and leg number. A
 * downstream stream, when given, receives each chunk first.
 */
package com.fenlefen.dwe;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Simple Stream for attaching to a correlation id
 *
 */

public class EventStream extends OutputStream {
	CorrelationID cid;
	String tag; int leg; 
	OutputStream downstream=null;

	public EventStream(CorrelationID cid,String tag,int leg) { 
		this.tag=tag; this.cid=cid; this.leg=leg;
	}
	public EventStream(CorrelationID cid,String tag,int leg,OutputStream fos) { 
		this.tag=tag; this.cid=cid; this.leg=leg; downstream = fos;
	}
	public EventStream(CorrelationID cid,String tag,Leg leg) {
		// Only the leg's number is kept, so the Leg object itself is not retained.
		this(cid, tag, leg.legNo);
	}
	public EventStream(CorrelationID cid,String tag,Leg leg,OutputStream fos) {
		this(cid, tag, leg.legNo, fos);
	}
	
	public void write(byte [] buf)  throws IOException { write(buf,0,buf.length); }

	private byte [] onebyte;
	public void write(int c) throws IOException {
		if (onebyte==null) onebyte= new byte[1];
		onebyte[0]=(byte)c;
		// All writes funnel through the three-argument write, so each single byte makes its own
		// event log call.
		write(onebyte,0,1);
	}
	public void write(byte[] buf,int offset,int len) throws IOException {
		// The downstream write happens first; if it throws, the chunk is not logged.
		if (downstream!=null) downstream.write(buf,offset,len);
		cid.eventLog(leg, tag, buf, offset, len);
	}
	/**
	 * close does nothing, so neither the downstream stream nor the correlation id is closed here.
	 */
	public void close() throws IOException {}
}
