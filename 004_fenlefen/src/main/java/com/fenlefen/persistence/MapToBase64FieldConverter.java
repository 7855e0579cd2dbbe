/*
 * Serializes the whole map as one JSON document with the mapper from
 * ContextAwareObjectMapperFactory, then base64-encodes the bytes into a single string.
 */
package com.fenlefen.persistence;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.apiportal.api.portal.model.serialization.ContextAwareObjectMapperFactory;
import com.fenlefen.common.base64.Encoder;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

public class MapToBase64FieldConverter<Container, Type>
        implements FieldConverter<Container, Map<String, Type>, String> {
    @Override
    public String convert(Container container, Map<String, Type> models) {
        // Null and empty maps both yield an empty string, which FromBase64ToMapFieldConverter
        // reads back as an empty map.
        if (models == null || models.size() == 0) {
            return "";
        }
        ObjectMapper mapper = ContextAwareObjectMapperFactory.getPrivateObjectMapper();
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        try {
            mapper.writeValue(os, models);
            return Encoder.encode(os.toByteArray());
        }
        catch (IOException ex) {
            Trace.error("Failed to decode JSON schema definition of models from KPS", ex);
        }
        // Reached only when writing fails: the error is traced and an empty string is returned
        // instead of throwing.
        return "";
    }
}
