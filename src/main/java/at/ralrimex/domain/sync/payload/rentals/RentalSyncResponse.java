/*
 * Server reply to a rental sync request, holding the server time, rental snapshots,
 * acknowledgements and conflicts, with unknown JSON properties ignored on read. Each safe accessor
 * returns an empty immutable list for a null field, so callers can iterate without null checks.
 */
package at.ralrimex.domain.sync.payload.rentals;

import at.ralrimex.domain.sync.kernel.SyncAck;
import at.ralrimex.domain.sync.kernel.SyncConflict;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * Server response to a {@link RentalSyncRequest}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RentalSyncResponse(
        OffsetDateTime serverTime,
        List<RentalSyncData> rentals,

        List<SyncAck> acks,
        List<SyncConflict> conflicts
) {
    public List<RentalSyncData> safeRentals() {
        return rentals == null ? List.of() : rentals;
    }
    public List<SyncAck> safeAcks() {
        return acks == null ? List.of() : acks;
    }
    public List<SyncConflict> safeConflicts() {
        return conflicts == null ? List.of() : conflicts;
    }
}
