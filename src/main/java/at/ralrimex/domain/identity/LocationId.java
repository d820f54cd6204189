package at.ralrimex.domain.identity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Server id of a location (shop / branch). Travels as a plain JSON number.
 */
public record LocationId(@JsonValue long value) {

    @JsonCreator
    public static LocationId of(long value) {
        return new LocationId(value);
    }
}
