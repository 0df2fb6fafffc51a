/*
 * Stands in for the automation platform's JSON helpers: JSON text to and from maps, lists,
 * strings, numbers and booleans (Jackson).
 */
package org.nordador.orqa.core;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JSONUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toJsonString(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }

    public static Object fromJsonString(String json) throws IOException {
        return MAPPER.readValue(json, Object.class);
    }
}
