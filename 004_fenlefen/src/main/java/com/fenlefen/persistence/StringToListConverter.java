/*
 * Reverses the list-to-string conversion key by key. Each map value is base64-decoded and read as
 * JSON into a list, using the TypeReference given at construction. The result keeps the input's
 * keys, and a value that fails to parse maps to an empty list instead of stopping the loop.
 */
package com.fenlefen.persistence;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.apiportal.api.portal.model.serialization.ContextAwareObjectMapperFactory;
import com.fenlefen.common.base64.Decoder;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StringToListConverter <Container, Type>
implements FieldConverter<Container, Map<String, String>, Map<String, List<Type>>> {

    /**
     * Must describe a JSON list type, because each parsed value is cast to List.
     */
    private TypeReference<?> typeRef = null;

    public StringToListConverter(TypeReference<?> typeRef) {
        this.typeRef = typeRef;
    }

    @Override
    public Map<String, List<Type>> convert(Container container, Map<String, String> models) {
        Map<String, List<Type>> result = new HashMap<String, List<Type>>();

        // A null or empty input map gives an empty map, never null.
        if (models == null || models.size() == 0) {
            return result;
        }
        List<Type> category;
        for (Map.Entry<String, String> each : models.entrySet()) {
            category = null;
            byte[] bytes = Decoder.decode(each.getValue());
            ObjectMapper mapper = ContextAwareObjectMapperFactory.getPrivateObjectMapper();
            
            try {
                category = (List) mapper.readValue(bytes, typeRef);
            } catch (IOException ex) {
                Trace.error("Failed to decode JSON schema definition of models from KPS", ex);
                Trace.debug("JSON: " + each);
                category = new ArrayList<Type>(); // empty list when deserialisation fails
            }
            result.put(each.getKey(), category);
        }
        return result;
    }
}
