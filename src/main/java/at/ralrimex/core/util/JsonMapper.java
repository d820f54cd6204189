/*
 * Holds one shared Jackson ObjectMapper set up for java.time values. Dates are written as ISO-8601
 * text, offsets are kept as received, and unknown JSON fields are ignored.
 */
package at.ralrimex.core.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * Shared Jackson configuration for the HTTP/JSON sync layer.
 */
public final class JsonMapper {

    /**
     * Ignoring unknown properties lets fields the model lacks pass without failing
     * deserialization.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private JsonMapper() {
    }

    public static ObjectMapper mapper() {
        return MAPPER;
    }
}
