/*
 * Wraps a value so that its toString gives the value as pretty-printed JSON through Jackson, which
 * RouterService then sends as a request body.
 */
package com.fenlefen.api.router;

import com.fenlefen.trace.Trace;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;

public class ApiData<ApiDataType> {
    private ApiDataType data;

    public ApiData(ApiDataType data) {
        this.data = data;
    }

    @Override
    public String toString() {
        try {
            ObjectMapper mapper = new ObjectMapper();
            ObjectWriter writer = mapper.defaultPrettyPrintingWriter();
            return writer.writeValueAsString(this.data);
        } catch (Exception e) {
            Trace.error(e);
            // A null here makes RouterService send the request with no body at all.
            return null;
        }
    }
}
