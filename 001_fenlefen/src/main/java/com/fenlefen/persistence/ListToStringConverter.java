package com.fenlefen.persistence;

import com.sun.jersey.core.util.Base64;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Serializes each list of a map separately to Base64-encoded JSON and keeps the keys.
 * StringToListConverter reads this shape back.
 */
public class ListToStringConverter<Container, Type> implements FieldConverter<Container, Map<String, List<Type>>, Map<String, String>> {
	@SuppressWarnings("unchecked")
	public Map<String, String> convert(Container container, Map<String, List<Type>> field) {
		Map<String, String> map = new HashMap<String, String>();
		// Null or empty input gives an empty map, never null.
		if(field == null || field.size() == 0) {
			return map;
		}

		for (Map.Entry<String, List<Type>> each: field.entrySet()) {
			map.put(each.getKey(), serialize(each.getValue()));
		}

		return map;
	}

	private static String serialize(Object field) {
		ObjectMapper oMapper = new ObjectMapper();
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		try {
			oMapper.writeValue(os, field);
			// On failure the entry is stored as an empty string, so the key is kept.
			return new String(Base64.encode(os.toByteArray()));
		} catch (IOException e) {
			// This situation should never be encountered. IOException is raised
			// when we encounter an error during the JSON serialization process,
			// which should never happen since we know what we are serializing
			// and that we can serialize it fine. But if we do encounter an error,
			// we just better ignore it (note that it is logged anyway).
			Trace.error("Failed to decode JSON schema definition of models from KPS", e);
			return "";
		}
	}
}
