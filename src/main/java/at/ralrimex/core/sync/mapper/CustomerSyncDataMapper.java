package at.ralrimex.core.sync.mapper;

import at.ralrimex.core.models.CustomerLocal;
import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.sync.kernel.SyncOperation;
import at.ralrimex.domain.sync.payload.users.CustomerSyncData;
import at.ralrimex.domain.sync.payload.users.CustomerSyncMutation;
import at.ralrimex.domain.users.enums.CustomerStatus;
import at.ralrimex.domain.users.models.Customer;

import java.time.OffsetDateTime;

/**
 * Maps between client-side CustomerLocal and transport DTOs.
 */
public final class CustomerSyncDataMapper {

    private CustomerSyncDataMapper() {
    }

    public static CustomerSyncMutation toMutation(CustomerLocal local) {
        if (local == null) {
            throw new IllegalArgumentException("local customer must not be null");
        }
        if (local.getClientRef() == null) {
            throw new IllegalStateException("CustomerLocal must have clientRef before sync");
        }

        // Deleted takes precedence: a deleted customer is sent as DELETE even without a server id;
        // otherwise no server id means CREATE and any other case UPDATE.
        var operation = determineOperation(local.isDeleted(), local.getServerId());

        return new CustomerSyncMutation(
                local.getClientRef(),
                local.getServerId(),
                operation,
                local.getFirstName(),
                local.getLastName(),
                local.getEmail(),
                local.getPhone(),
                local.getAddressLine(),
                local.getCity(),
                local.getZipCode(),
                local.getNote(),
                local.getStatus(),
                local.getUpdatedAt(),
                local.getVersion());
    }

    private static SyncOperation determineOperation(boolean deleted, Long serverId) {
        if (deleted)
            return SyncOperation.DELETE;
        if (serverId == null)
            return SyncOperation.CREATE;
        return SyncOperation.UPDATE;
    }

    public static CustomerLocal fromSyncData(CustomerSyncData remote) {
        if (remote == null) {
            throw new IllegalArgumentException("remote CustomerSyncData must not be null");
        }

        CustomerLocal local = new CustomerLocal();
        // The client reference is taken from the payload only when it is non-null and not blank,
        // so a customer can come back from the server without one.
        if (local.getClientRef() == null && remote.clientRef() != null && !remote.clientRef().isBlank()) {
            local.setClientRef(ClientEntityRef.of(remote.clientRef()));
        }
        local.setLocalId(null);
        local.setServerId(remote.id());
        local.setFirstName(remote.firstName());
        local.setLastName(remote.lastName());
        local.setEmail(remote.email());
        local.setPhone(remote.phone());
        local.setAddressLine(remote.address());
        local.setCity(remote.city());
        local.setZipCode(remote.zip());
        local.setNote(remote.note());
        local.setStatus(remote.status());
        // A missing server timestamp falls back to the current time.
        local.setUpdatedAt(remote.updatedAt() != null ? remote.updatedAt() : OffsetDateTime.now());
        local.setVersion(remote.version());
        local.markSynced();
        return local;
    }

    public static void applyRemoteToLocal(CustomerSyncData remote, CustomerLocal local) {
        if (remote == null || local == null) {
            throw new IllegalArgumentException("remote and local must not be null");
        }
        // Captured before the setters run so both can be restored at the end; reading them
        // afterwards would find them gone.
        String conflict = local.hasConflict() ? local.getConflictType().name() : null;
        String syncError = local.getSyncError();
        // An existing client reference is never replaced; the payload's value only fills a gap.
        if (local.getClientRef() == null && remote.clientRef() != null && !remote.clientRef().isBlank()) {
            local.setClientRef(ClientEntityRef.of(remote.clientRef()));
        }
        local.setServerId(remote.id());
        local.setFirstName(remote.firstName());
        local.setLastName(remote.lastName());
        local.setEmail(remote.email());
        local.setPhone(remote.phone());
        local.setAddressLine(remote.address());
        local.setCity(remote.city());
        local.setZipCode(remote.zip());
        local.setNote(remote.note());
        local.setStatus(remote.status());
        local.setUpdatedAt(remote.updatedAt() != null ? remote.updatedAt() : OffsetDateTime.now());
        local.setVersion(remote.version());
        local.markSynced();
        // Keep a conflict until the user resolves it (as products, rentals and orders do);
        // the setters above clear it through markDirty().
        if (conflict != null) {
            // Runs after markSynced, so the restored conflict, with its saved error text, is the
            // last state set on the record.
            local.markTerminalConflict(conflict, syncError);
        }
    }

    /**
     * There is no null check here, so remote must be non-null. The client reference is wrapped
     * with ClientEntityRef.of as given, without the blank check that the local mapping applies.
     */
    public static Customer toDomain(CustomerSyncData remote) {
        return Customer.ofFull(
                remote.id(),
                ClientEntityRef.of(remote.clientRef()),
                remote.firstName(),
                remote.lastName(),
                remote.email(),
                remote.phone(),
                remote.address(),
                remote.city(),
                remote.zip(),
                remote.note(),
                parseStatus(remote.status()),
                null,
                remote.updatedAt(),
                remote.version());
    }

    /**
     * Null, unknown or otherwise unparsable status text all fall back to ACTIVE; matching ignores
     * case, so "active" maps to ACTIVE.
     */
    private static CustomerStatus parseStatus(String status) {
        if (status == null)
            return CustomerStatus.ACTIVE;
        try {
            return CustomerStatus.valueOf(status.toUpperCase());
        } catch (Exception ex) {
            return CustomerStatus.ACTIVE;
        }
    }
}
