/*
 * Reads an event log written as a series of JSON objects and turns each object into an Event.
 * begin() opens the file and keeps a leading object as the header event, but only if its type is
 * "header". next() then returns the later objects one at a time, skips any further header objects,
 * and closes the parser when no object follows. next() relies on the parser and mapper that
 * begin() sets up, so begin() must be called first.
 */
package com.fenlefen.metrics.eventlog.reader;

import com.fenlefen.metrics.eventlog.events.Event;
import com.fenlefen.metrics.eventlog.events.EventFactory;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class EventLogParser {

	private Event headerEvent;
	private JsonParser parser;
	private ObjectMapper mapper;

	public void begin(File eventLog) throws Exception {
		// Releases any parser left from an earlier begin() and clears its header, so one instance
		// can be reused for several files.
		close();
		headerEvent = null;

		JsonFactory factory = new JsonFactory(); 
		parser = factory.createJsonParser(eventLog);

		mapper = new ObjectMapper();

		// For an empty file, or one that does not open with an object, the header stays null and
		// getHeaderEvent() returns null.
		if (parser.nextToken() == JsonToken.START_OBJECT) {
			JsonNode node = mapper.readTree(parser);

			Trace.debug("header event: " + node.toString());

			// If we need to check the sequence, etc - do it here
			String type = node.get("type").getTextValue();

			Trace.debug("Type: " + type);

			if (!type.equals("header")) {
				throw new RuntimeException("Error: Event log does not start with header event: " + node.toString());
			}
			headerEvent = createEventFromJson(node);
		}
	}

	public Event next() throws IOException {
		if (parser.nextToken() == JsonToken.START_OBJECT) {
			JsonNode node = mapper.readTree(parser);

			Trace.debug("non header event: " + node.toString());

			// If we need to check the sequence, etc - do it here
			String type = node.get("type").getTextValue();

			Trace.debug("Type: " + type);

			// Each extra header is skipped by calling next() again, which costs one stack frame
			// per consecutive header.
			if (type.equals("header")) {
				if (Trace.isDebugEnabled()) {
					Trace.debug("Unexpected header event in event log - skipping: " + node.toString());
				}

				// Recurse
				return next();
			}
			return createEventFromJson(node);
		}
		// This sets parser to null, so next() must not be called again after it has returned null.
		close();
		return null;
	}

	public void close() {
		if (parser != null) {
			try {
				parser.close();
			} 
			catch (Exception e) {
				Trace.error("Unexpected error closing parser", e);
			}
			parser = null;
		}
	}

	public Event getHeaderEvent() {
		return headerEvent;
	}

	private Event createEventFromJson(JsonNode node) throws IOException {
		// Each JSON object becomes a map keyed by its property names, which EventFactory turns
		// into the concrete Event.
		TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {};
		HashMap<String, Object> eventFields = mapper.readValue(node, typeRef);
		Event event = EventFactory.createEvent(eventFields);
		Trace.debug("Event : "  + event.toString());

		return event;
	}
}
