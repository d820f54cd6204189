package at.ralrimex.domain.sync.payload.users;

import at.ralrimex.domain.sync.kernel.SyncAck;
import at.ralrimex.domain.sync.kernel.SyncConflict;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * Wire format of the customers sync response returned by the server.
 *
 * @param serverTime  server timestamp of this response.
 * @param customers   customer records sent by the server.
 * @param acks        per-mutation acknowledgements.
 * @param conflicts   mutation conflicts.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CustomerSyncResponse(
        OffsetDateTime serverTime,
        List<CustomerSyncData> customers,
        List<SyncAck> acks,
        List<SyncConflict> conflicts
) {
    /**
     * Each safe getter turns an absent list into an empty immutable List.of(). Lists that are
     * present are returned unchanged.
     */
    public List<CustomerSyncData> safeCustomers() {
        return customers == null ? List.of() : customers;
    }

    public List<SyncAck> safeAcks() {
        return acks == null ? List.of() : acks;
    }

    public List<SyncConflict> safeConflicts() {
        return conflicts == null ? List.of() : conflicts;
    }
}
