package at.ralrimex.domain.identity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;
import java.util.UUID;

/**
 * Client-side identity of an entity (UUID string), created offline and echoed by the server in acks.
 * Travels as a plain JSON string.
 */
public record ClientEntityRef(@JsonValue String value) {

    public ClientEntityRef {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("clientEntityRef must not be blank");
        }
    }

    @JsonCreator
    public static ClientEntityRef of(String value) {
        return new ClientEntityRef(value);
    }

    public static ClientEntityRef random() {
        return new ClientEntityRef(UUID.randomUUID().toString());
    }

    /** Returns the given ref, or a new random one when it is missing. */
    public static ClientEntityRef require(ClientEntityRef ref) {
        return Objects.requireNonNullElseGet(ref, ClientEntityRef::random);
    }

    @Override
    public String toString() {
        return value;
    }
}
