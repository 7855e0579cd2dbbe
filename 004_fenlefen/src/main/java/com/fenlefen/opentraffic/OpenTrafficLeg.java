/*
 * Collects one leg of a transaction: header bytes in each direction are buffered in memory, and
 * body bytes are streamed to payload writers obtained from the shared OpenTrafficConfig. Buffers
 * and writers are created lazily on the first data for their direction. closed finishes them and
 * emits one JSON event through OpenTrafficLogger carrying the headers as escaped strings and the
 * payload names, or null for any direction that saw no data.
 */
package com.fenlefen.opentraffic;

import com.fenlefen.common.util.EscapeJSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

//
// represents a single leg of communication.
// it keeps tracks of incoming header and payload data, and outgoing header and payload data.
public class OpenTrafficLeg {
    //
    // provides an inmemory buffer for header data
    private final class HeaderStorage {
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	/**
	 * Writes through the channel land in buffer, which toString later reads back.
	 */
	private final WritableByteChannel channel = Channels.newChannel(buffer);
	private boolean closed = false;
	
	public HeaderStorage() {}
	
	/**
	 * Repeat calls do nothing and close errors are swallowed.
	 */
	public void close() {
	    if (closed) return;
	    closed = true;
	    try {
		channel.close();
	    } catch (Exception e) { }
	}
	public void write(ByteBuffer data) throws IOException {
	    // Data written after close is silently dropped rather than raising an error.
	    if (!closed) {
		channel.write(data);
	    }
	}
	public String toString() {
	    // Decodes the collected bytes with the platform default charset.
	    return buffer.toString();
	}
    }

    //
    // OpenTrafficLeg state - id correlates this leg's header and payload data

    final private String id;
    final private int legNo;
    private HeaderStorage receivedHeader = null;
    private HeaderStorage sentHeader = null;
    private PayloadStorageWriter receivedFile = null;
    private PayloadStorageWriter sentFile = null;

    public OpenTrafficLeg(String id, int legNo) {
	this.id = id;
	this.legNo = legNo;
    }

    public static void circuitPath(String id, String jsonData) {
	OpenTrafficLogger.logWithJsonValue(id, OpenTrafficLogger.OPENTRAFFIC_CIRCUITPATH_KEY, jsonData);
    }

    /**
     * The first call creates the writer through the config, so an IOException may come from
     * creation as well as from the write; a leg with no received body never creates one.
     */
    public void receivedData(ByteBuffer data) throws IOException {
	if (receivedFile == null)
	    receivedFile = OpenTrafficConfig.getInstance().createPayloadWriter(id, legNo, true);
	receivedFile.write(data);
    }
    public void sentData(ByteBuffer data) throws IOException {
	if (sentFile == null)
	    sentFile = OpenTrafficConfig.getInstance().createPayloadWriter(id, legNo, false);
	sentFile.write(data);
    }
    public void receivedHeader(ByteBuffer data) throws IOException {
	if (receivedHeader == null)
	    receivedHeader = new HeaderStorage();
	receivedHeader.write(data);
    }
    public void sentHeader(ByteBuffer data) throws IOException {
	if (sentHeader == null)
	    sentHeader = new HeaderStorage();
	sentHeader.write(data);
    }
    public void closed(String cid, String timestamp, String protocolName,
		       String protocolVoJsonValue, String voJsonValue) {
	StringBuffer event = new StringBuffer("{");

	OpenTrafficLogger.addLogEventHeaderInfo(event, cid, timestamp);

	// voJsonValue and protocolVoJsonValue are spliced in raw and must be JSON object members
	// without braces; voJsonValue needs at least one member, since a comma follows it.
	event.append(",\"").append(OpenTrafficLogger.OPENTRAFFIC_LEG_KEY).append("\":{");
	// transaction element json
	event.append(voJsonValue);

	// protocol sub-section within transaction element
	event.append(",\"").append(OpenTrafficLogger.OPENTRAFFIC_PROTOCOL_KEY).append("\":{");
	event.append("\"").append(EscapeJSON.escape(protocolName)).append("\":{");
	event.append(protocolVoJsonValue);
	// This closes only the protocol-name object, so the header and payload members below belong to
	// protocolInfo, and the final three braces close protocolInfo, the leg object and the event.
	event.append("},");

	//
	// leg header info
	if (receivedHeader != null) {
	    // Closing first means any later header write for this leg is dropped.
	    receivedHeader.close();
	    event.append("\"recvHeader\":\"").append(EscapeJSON.escape(receivedHeader.toString())).append("\"");
	}
	else {
	    event.append("\"recvHeader\":null");
	}
	if (sentHeader != null) {
	    sentHeader.close();
	    event.append(",\"sentHeader\":\"").append(EscapeJSON.escape(sentHeader.toString())).append("\"");
	}
	else {
	    event.append(",\"sentHeader\":null");
	}

	//
	// leg payload information
	if (receivedFile != null) {
	    // finish off file.
	    try { receivedFile.close(); } catch (Exception e) { }
	    // Close errors are ignored so the event is still logged; a null or empty name read after
	    // close is logged as null, the same as no writer at all.
	    String name = receivedFile.getPayloadName();
	    if (name == null || name.isEmpty())
		event.append(",\"recvPayload\":null");
	    else
		event.append(",\"recvPayload\":\"").append(EscapeJSON.escape(name)).append("\"");
	}
	else {
	    event.append(",\"recvPayload\":null");
	}

	if (sentFile != null) {
	    // finish off file.
	    try { sentFile.close(); } catch (Exception e) { }
	    String name = sentFile.getPayloadName();
	    if (name == null || name.isEmpty())
		event.append(",\"sentPayload\":null");
	    else
		event.append(",\"sentPayload\":\"").append(EscapeJSON.escape(name)).append("\"");
	}
	else {
	    event.append(",\"sentPayload\":null");
	}

	//
	// close json
	event.append("}}}");

	OpenTrafficLogger.logJsonEvent(event.toString());
    }
}
