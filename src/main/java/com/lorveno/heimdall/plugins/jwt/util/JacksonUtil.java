/*
 * Converts objects to and from JSON text through one shared ObjectMapper. Jackson's checked
 * JsonProcessingException is rethrown as the unchecked HeimdallJwtException, so callers need no
 * try blocks and the Jackson error stays as the cause.
 */
package com.lorveno.heimdall.plugins.jwt.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorveno.heimdall.plugins.jwt.exception.HeimdallJwtException;

/**
 * JSON for JWT payloads
 */
public abstract class JacksonUtil {

    /**
     * Derived properties, such as a user's principal, are written but not read back.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JacksonUtil() {
    }

    public static String toJson(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new HeimdallJwtException("Failed to write JSON", e);
        }
    }

    /**
     * JSON properties that the target type lacks are skipped rather than rejected, because the
     * mapper has FAIL_ON_UNKNOWN_PROPERTIES turned off.
     */
    public static <T> T toObject(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new HeimdallJwtException("Failed to read JSON", e);
        }
    }
}
