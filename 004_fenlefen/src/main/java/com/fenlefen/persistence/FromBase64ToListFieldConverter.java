package com.fenlefen.persistence;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.apiportal.api.portal.model.serialization.ContextAwareObjectMapperFactory;
import com.fenlefen.common.base64.Decoder;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This converter converts base64-encoded JSON to typed java object, using ContextAwareObjectMapperFactory
 * that permits it to use polymorphic mapping.
 *
 * Using this converter requires to provide appropriate TypeReference for deserialisation to work of manner.
 *
 * @param <Container>
 * @param <Type>  - type of element in the list
 *
 * @see ContextAwareObjectMapperFactory
 */
public class FromBase64ToListFieldConverter<Container, Type>
        implements FieldConverter<Container, String, List<Type>> {

    private final TypeReference<?> typeRef;

    public FromBase64ToListFieldConverter(TypeReference<?> typeRef) {
        this.typeRef = typeRef;
    }

    @Override
    public List<Type> convert(Container container, String base64) {
        List<Type> models = new ArrayList<>();

        // Null or empty input gives an empty mutable list rather than null, so callers can iterate
        // without a null check.
        if (base64 == null || base64.length() == 0) {
            return models;
        }
        byte[] bytes = Decoder.decode(base64);
        ObjectMapper mapper = ContextAwareObjectMapperFactory.getPrivateObjectMapper();

        // A parse failure is logged and the empty list is returned instead of throwing, so callers
        // see the same result as for an empty field.
        try {
            // The raw cast checks only for List. Element types are not checked, so typeRef must
            // describe a list of Type.
            models = (List) mapper.readValue(bytes, typeRef);
        } catch (IOException ex) {
            Trace.error("Failed to decode JSON schema definition of models from KPS", ex);
            Trace.debug("JSON: " + base64);
        }
        return models;
    }
}
