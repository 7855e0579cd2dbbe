package com.fenlefen.persistence;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.apiportal.api.portal.model.serialization.ContextAwareObjectMapperFactory;
import com.fenlefen.common.base64.Encoder;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * This converter uses {@link FieldConverter} to map list of typed java objects into Base64 string version of JSON
 * using custom ObjectMapper based on {@link com.fenlefen.apiportal.api.portal.model.serialization.ContextAwareObjectMapperFactory}
 * that permits it to use polymorphic mapping.
 *
 * @param <Container>
 * @param <Type>  - of elements in list
 *
 * @see ContextAwareObjectMapperFactory
 */
public class ListToBase64FieldConverter<Container, Type>
        implements FieldConverter<Container, List<Type>, String> {
    @Override
    public String convert(Container container, List<Type> models) {
        // Null and empty lists both become the empty string, which FromBase64ToListFieldConverter
        // reads back as an empty list.
        if (models == null || models.size() == 0) {
            return "";
        }
        ObjectMapper mapper = ContextAwareObjectMapperFactory.getPrivateObjectMapper();
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // A serialisation failure is logged and also yields the empty string, so it cannot be told
        // apart from an empty list.
        try {
            mapper.writeValue(os, models);
            return Encoder.encode(os.toByteArray());
        }
        catch (IOException ex) {
            Trace.error("Failed to decode JSON schema definition of models from KPS", ex);
        }
        return "";
    }
}
