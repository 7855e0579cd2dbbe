/*
 * Gathers one traffic leg's data for the Open Traffic event log. Header bytes build up in memory
 * for each direction, and body bytes go to payload writers that are created on first use from the
 * current OpenTrafficConfig instance. closed closes all four sinks and logs a single JSON event
 * that holds the headers and payload names; discard closes them without logging. A direction that
 * never saw data is logged as null.
 */
package com.fenlefen.opentraffic;

import com.fenlefen.common.util.EscapeJSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

public class OpenTrafficLeg {
	
	/**
	 * In-memory sink for header bytes. Writes after close are silently dropped, and toString
	 * decodes the buffer with the platform default charset.
	 */
	private final class HeaderStorage {
		private final ByteArrayOutputStream buffer;
		private final WritableByteChannel channel;
		private boolean closed;

		
		public HeaderStorage() {
			this.buffer = new ByteArrayOutputStream();
			this.channel = Channels.newChannel(this.buffer);
			this.closed = false;
		}
		
		public void close() {
			// Closing twice has no further effect, and any error from closing the channel is
			// ignored.
			if(this.closed)
				return;
			
			this.closed = true;
			
			try {
				this.channel.close();
			} catch(Exception ex) {
				
			}
		}
		
		public void write(ByteBuffer data) throws IOException {
			if(!this.closed)
				this.channel.write(data);
		}
		
		public String toString() {
			return this.buffer.toString();
		}
	}
	
	private final String id;
	private final int legNo;
	
	private HeaderStorage receivedHeader;
	private HeaderStorage sentHeader;
	
	private PayloadStorageWriter receivedFile;
	private PayloadStorageWriter sentFile;
	
	public OpenTrafficLeg(final String id, int legNo) {
		this.receivedHeader = null;
		this.sentHeader = null;
		
		this.receivedFile = null;
		this.sentFile = null;
		
		this.id = id;
		this.legNo = legNo;
	}

	/**
	 * Static: logs the circuit path JSON under the given id, apart from any leg.
	 */
	public static void circuitPath(final String id, final String jsonData) {		
		OpenTrafficLogger.logWithJsonValue(id, "circuitPath", jsonData);
	}

	public void receivedData(ByteBuffer data) throws IOException {
		// The writer is created on the first data, from whichever config instance is current at
		// that moment.
		if(this.receivedFile == null)
			this.receivedFile = OpenTrafficConfig.getInstance().createPayloadWriter(this.id, this.legNo, true);
		
		this.receivedFile.write(data);
	}
	
	public void sentData(ByteBuffer data) throws IOException {
		if(this.sentFile == null)
			this.sentFile = OpenTrafficConfig.getInstance().createPayloadWriter(this.id, this.legNo, false);
		
		this.sentFile.write(data);
	}

	public void receivedHeader(ByteBuffer data) throws IOException {
		if(this.receivedHeader == null)
			this.receivedHeader = new HeaderStorage();
		
		this.receivedHeader.write(data);
	}
	
	public void sentHeader(ByteBuffer data) throws IOException {
		if(this.sentHeader == null)
			this.sentHeader = new HeaderStorage();
		
		this.sentHeader.write(data);
	}
		
	public void closed(final String cid, final String timestamp, final String protocolName, final String protocolVoJsonValue, final String voJsonValue) {
		// Event shape: {header
		// info,"transactionElement":{vo,"protocolInfo":{"name":{pvo},"recvHeader":…,"sentHeader":…,"recvPayload":…,"sentPayload":…}}}.
		// voJsonValue and protocolVoJsonValue are inserted unescaped, so they must already be JSON
		// member text.
		StringBuffer event = new StringBuffer("{");
		OpenTrafficLogger.addLogEventHeaderInfo(event, cid, timestamp);
		
		event
		.append(",\"").append("transactionElement").append("\":{");
		
		event.append(voJsonValue);
		
		// add protocol info, one entry for the given protocol
		event
		.append(",\"").append("protocolInfo").append("\":{")
		.append("\"").append(EscapeJSON.escape(protocolName)).append("\":{")
		.append(protocolVoJsonValue)
		.append("},");
		
		if(this.receivedHeader != null) {
			// The buffer is closed before it is read, so later header writes on this leg are
			// dropped.
			this.receivedHeader.close();
			
			event.append("\"recvHeader\":\"").append(EscapeJSON.escape(this.receivedHeader.toString())).append("\"");
		} else
			event.append("\"recvHeader\":null");
		
		if(this.sentHeader != null) {
			this.sentHeader.close();
			
			event.append(",\"sentHeader\":\"").append(EscapeJSON.escape(this.sentHeader.toString())).append("\"");
		} else
			event.append(",\"sentHeader\":null");
		
		String name;
		
		if(this.receivedFile != null) {
			try {
				// The writer is closed before its name is read; a failure to close is ignored and
				// the name is still logged.
				this.receivedFile.close();
			} catch(Exception ex) {
			}
			
			name = this.receivedFile.getPayloadName();
			// A null or empty name is logged as JSON null, the same as a direction that never
			// received data.
			if (name != null && !name.isEmpty())
				event.append(",\"recvPayload\":\"").append(EscapeJSON.escape(name)).append("\"");
			else
				event.append(",\"recvPayload\":null");
		} else
			event.append(",\"recvPayload\":null");

		if(this.sentFile != null) {
			try {
				this.sentFile.close();
			} catch(Exception ex) {
			}

			name = this.sentFile.getPayloadName();
			if (name != null && !name.isEmpty())
				event.append(",\"sentPayload\":\"").append(EscapeJSON.escape(name)).append("\"");
			else
				event.append(",\"sentPayload\":null");
		} else
			event.append(",\"sentPayload\":null");
		
		// Closes protocolInfo, transactionElement and the outer event object.
		event.append("}}}");
		
		OpenTrafficLogger.logJsonEvent(event.toString());
	}
	
	// dispose of everything related to this leg
	void discard() {
		// Closes the same sinks as closed does, but builds and logs no event.
		if(this.receivedHeader != null)
			this.receivedHeader.close();
		
		if(this.sentHeader != null)
			this.sentHeader.close();
		
		if(this.receivedFile != null)
			try {
				this.receivedFile.close();
			} catch(Exception ex) {
			}
		
		if(this.sentFile != null)
			try {
				this.sentFile.close();
			} catch(Exception ex) {
			}
	}
}
