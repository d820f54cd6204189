/*
 * Response body for order sync, carrying the server time, order snapshots, acks and conflicts.
 * Jackson skips unknown properties. Each safe accessor returns an immutable empty list for a null
 * field, so readers can loop without null checks.
 */
package at.ralrimex.domain.sync.payload.orders;

import at.ralrimex.domain.sync.kernel.SyncAck;
import at.ralrimex.domain.sync.kernel.SyncConflict;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.OffsetDateTime;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record OrderSyncResponse(
        OffsetDateTime serverTime,
        List<OrderSyncData> orders,
        List<SyncAck> acks,
        List<SyncConflict> conflicts
) {
    public List<OrderSyncData> safeOrders() {
        return orders == null ? List.of() : orders;
    }

    public List<SyncAck> safeAcks() {
        return acks == null ? List.of() : acks;
    }

    public List<SyncConflict> safeConflicts() {
        return conflicts == null ? List.of() : conflicts;
    }
}
