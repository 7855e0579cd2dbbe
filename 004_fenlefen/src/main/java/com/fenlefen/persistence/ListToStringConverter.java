/*
 * Converts a map of lists into a map of base64 strings with the same keys. Each list is written as
 * JSON by the mapper from ContextAwareObjectMapperFactory, and the JSON bytes are then
 * base64-encoded.
 */
package com.fenlefen.persistence;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.apiportal.api.portal.model.serialization.ContextAwareObjectMapperFactory;
import com.fenlefen.common.base64.Encoder;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListToStringConverter<Container, Type>
        implements FieldConverter<Container, Map<String, List<Type>>, Map<String, String>> {
    @Override
    public Map<String, String> convert(Container container, Map<String, List<Type>> models) {
        Map<String, String> result = new HashMap<String, String>();

        // A null or empty input map gives an empty map, never null.
        if (models == null || models.size() == 0) {
            return result;
        }
        for (Map.Entry<String, List<Type>> each : models.entrySet()) {
            result.put(each.getKey(), serialize(each.getValue()));
        }
        return result;
    }

    /**
     * If writing fails, the error is traced and that key gets an empty string, so one bad list
     * does not stop the remaining entries.
     */
    private static String serialize(Object each) {
        ObjectMapper mapper = ContextAwareObjectMapperFactory.getPrivateObjectMapper();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            mapper.writeValue(os, each);
            return Encoder.encode(os.toByteArray());
        }
        catch (IOException ex) {
            Trace.error("Failed to decode JSON schema definition of models from KPS", ex);
        }
        return "";
    }
}
