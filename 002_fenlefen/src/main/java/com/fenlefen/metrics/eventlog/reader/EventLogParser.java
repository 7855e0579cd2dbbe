/*
 * Streams event records from one JSON event log file using Jackson, one top-level object at a
 * time. begin opens the file, reads the first object, requires its "type" to be "header" and keeps
 * it as the header event. next then turns each following object into an Event through
 * EventFactory, skipping any further header objects, and returns null, closing the parser, when no
 * more objects follow. begin must come before next; begin may be called again to reuse the
 * instance, since it closes any open parser first.
 */
package com.fenlefen.metrics.eventlog.reader;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.metrics.eventlog.events.Event;
import com.fenlefen.metrics.eventlog.events.EventFactory;
import com.fenlefen.trace.Trace;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class EventLogParser implements Closeable {
    
    /**
     * If the file does not start with an object, for example when it is empty, no exception is
     * raised and getHeaderEvent returns null.
     */
    public void begin(File eventLog) throws Exception {
        close(); // close if already opened 
        this.headerEvent = null;
        JsonFactory jfactory = new JsonFactory();
        parser = jfactory.createParser(eventLog);
        mapper = new ObjectMapper();

        // Move parser to start of file
        if (parser.nextToken() == JsonToken.START_OBJECT) {
            JsonNode node = mapper.readTree(parser);
            Trace.debug("header event: " + node.toString());

            // Every object must carry a textual "type" field; without one the equals call fails
            // with an exception.
            String type = node.get("type").textValue();
            Trace.debug("Type: " + type);

            if (!type.equals("header")) {
                throw new RuntimeException("Error: Event log does not start with header event: " + node.toString());
            }
            this.headerEvent = createEventFromJson(node);
        } // log is at header record now
    }

    public Event next() throws IOException {
        // Anything but the start of another object, including end of input, ends reading. next
        // must not be called again after it returns null, because the parser is then null.
        if (parser.nextToken() != JsonToken.START_OBJECT) {
            close();
            return null;
        } else {
            JsonNode node = mapper.readTree(parser);
            Trace.debug("non header event: " + node.toString());

            String type = node.get("type").textValue();
            Trace.debug("Type: " + type);

            if (type.equals("header")) {
                if (Trace.isDebugEnabled()) Trace.debug("Unexpected header event in event log - skipping: " + node.toString());
                // A header found mid-file is skipped by reading on recursively, so each run of
                // consecutive headers adds one stack frame per header.
                return next();
            }

            return createEventFromJson(node);
        }
    }

    @Override
    public void close() throws IOException {
        // Closing twice is harmless, and errors from the parser are traced rather than thrown, so
        // a try-with-resources close never fails the caller.
        if (parser != null) {
            try {
                parser.close();
            } catch (Exception ex) {
                Trace.error("Unexpected error closing parser", ex);
            }
            parser = null;
        }
    }

    public Event getHeaderEvent() {
        return headerEvent;
    }

    private Event createEventFromJson(JsonNode node) throws IOException {
        TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {};
        // The tree is read back as a plain field map, and EventFactory picks the Event to build
        // from those fields.
        HashMap<String, Object> eventFields = mapper.readValue(mapper.treeAsTokens(node), typeRef);
        Event event = EventFactory.createEvent(eventFields);
        Trace.debug("Event : " + event.toString());
        return event;
    }

    private Event headerEvent;

    private JsonParser parser;
    private ObjectMapper mapper;

}
