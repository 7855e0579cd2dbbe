/*
 * Streams a JSON event-log file one object at a time with Jackson. begin opens the file and reads
 * the leading header object, and each next call reads one more object and turns it into an Event
 * through EventFactory. begin must run before next, because next uses the parser and mapper that
 * begin creates. The parser closes itself when next reaches a token that does not start an object.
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

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class EventLogParser 
{
	public EventLogParser()
	{
	}

	/**
	 * Closes any open parser and resets the header first, so one instance can read several files
	 * in turn.
	 */
	public void begin(File eventLog) throws Exception
	{
		close();
		headerEvent = null;
		JsonFactory factory = new JsonFactory();
		this.parser = factory.createParser(eventLog);
		this.mapper = new ObjectMapper();

		// If the file does not open with an object, headerEvent stays null.
		if(parser.nextToken() == JsonToken.START_OBJECT)
		{
			final JsonNode node = mapper.readTree(parser);
			Trace.debug("header event: " + node.toString());
			// A first object without a type field makes get return null, and the textValue call
			// then throws.
			String type = node.get("type").textValue();
			Trace.debug("Type: " + type);
			if(!type.equals("header"))
				throw new RuntimeException("Error: Event log does not start with header event: " + node.toString());
			headerEvent = createEventFromJson(node);
		}
	}

	public Event next() throws IOException
	{
		if(parser.nextToken() == JsonToken.START_OBJECT)
		{
			final JsonNode node = mapper.readTree(parser);
			Trace.debug("non header event: " + node.toString());
			String type = node.get("type").textValue();
			Trace.debug("Type: " + type);
			// Header objects found later in the file are skipped by a recursive call, which adds
			// one stack frame for each header skipped.
			if(type.equals("header"))
			{
				if (Trace.isDebugEnabled()) Trace.debug("Unexpected header event in event log - skipping: " + node.toString());
				return next();
			}
			else
				return createEventFromJson(node);
		}
		else
		{
			// Any token other than the start of a new object ends reading and closes the parser,
			// including end of input (a null token) and a closing array bracket.
			close();
			return null;
		}
	}

	/**
	 * Once parser is null, further calls do nothing. Errors while closing are traced, not thrown.
	 */
	public void close()
	{
		if (parser != null)
		{
			try
			{
				parser.close();
			}
			catch(Exception e)
			{
				Trace.error("Unexpected error closing parser", e);
			}
			parser = null;
		}
	}

	public Event getHeaderEvent() 
	{
		return headerEvent;
	}

	@SuppressWarnings("unchecked")
	private Event createEventFromJson(JsonNode node) throws IOException
	{
		// The anonymous subclass keeps the generic HashMap type at runtime, so Jackson binds each
		// object to a map from field name to value.
		final TypeReference<HashMap<String,Object>> typeRef
		= new TypeReference<HashMap<String,Object>>() {};
		// bind the tree into a map of event fields
		HashMap<String,Object> eventFields = mapper.readValue(mapper.treeAsTokens(node),typeRef);

		Event event = EventFactory.createEvent(eventFields);
		Trace.debug("Event : " + event.toString());

		return event;
	}

	private Event headerEvent;
	private JsonParser parser;
	private ObjectMapper mapper;
}
