package at.ralrimex.domain.sync.payload.rentals;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * Unknown JSON properties are ignored on deserialization instead of failing the request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RentalSyncRequest(
        OffsetDateTime lastSyncAt,//last sync watermark

        //Rental and line mutations as two sibling lists
        List<RentalSyncMutation> rentalChanges,//null/empty = no rental mutations
        List<RentalLineSyncMutation> lineChanges//null/empty = no line mutations
) {
    /**
     * Null lists are read as empty, so callers can iterate without null checks.
     */
    public List<RentalSyncMutation> safeRentalMutations() {
        return rentalChanges == null ? List.of() : rentalChanges;
    }
    public List<RentalLineSyncMutation> safeLineMutations() {
        return lineChanges == null ? List.of() : lineChanges;
    }
}
