package com.fenlefen.persistence;

import com.sun.jersey.core.util.Base64;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class StringToListConverter<Container, Type> implements FieldConverter<Container, Map<String, String>, Map<String, List<Type>>> {
	/**
	 * Each instance decodes with the typeRef passed to its own constructor.
	 */
	private TypeReference<?> typeRef = null;
	public StringToListConverter(TypeReference<?> typeRef) {
		this.typeRef = typeRef; 
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, List<Type>> convert(Container container, Map<String, String> field) {
		Map<String, List<Type>> map = new HashMap<String, List<Type>>();
		if(field == null || field.size() == 0)
			return map;
		
		// Each value is decoded on its own. A broken entry maps to an empty list, so the other
		// keys still load.
		for (Map.Entry<String, String> each: field.entrySet()) {
			List<Type> category = null;
			byte[] bytes = Base64.decode(each.getValue());
			ObjectMapper oMapper = new ObjectMapper();
			
			try {
				category = (List<Type>)oMapper.readValue(bytes, typeRef);
			} catch(IOException e) {
				// JSON read from KPS should be well-formed. If a definition is
				// broken, log an error rather than failing the whole conversion.
				Trace.error("Failed to decode JSON schema definition of models from KPS", e);
				// Logs the whole entry, both the key and the encoded value.
				Trace.debug("JSON: " + each);
				// if there is issue with reading, just continue
				// to read the next model
				map.put(each.getKey(), new ArrayList<Type>());
				continue;
			}
			map.put(each.getKey(), category);
		}
		return map;
	}
}
