/*
 * Converts inventory transactions between the client's local model and the sync payloads.
 * toMutation turns a local transaction into a CREATE mutation using product and unit server ids
 * that the caller has already resolved. fromSyncData rebuilds a local transaction from a server
 * record, looking up local product, unit and rental ids through InventorySyncContext.
 */
package at.ralrimex.core.sync.mapper;

import at.ralrimex.core.models.InventoryTxnLocal;
import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.models.RentalLocal;
import at.ralrimex.core.sync.context.InventorySyncContext;
import at.ralrimex.domain.sync.kernel.SyncOperation;
import at.ralrimex.domain.sync.payload.inventory.InventoryTxnSyncData;
import at.ralrimex.domain.sync.payload.inventory.InventoryTxnSyncMutation;

import java.util.Objects;

/**
 * Maps between client-side InventoryTxnLocal and transport DTOs.
 */
public final class InventorySyncDataMapper {

    private InventorySyncDataMapper() {
    }

    /**
     * The caller supplies the product and unit server ids and this method does not look them up,
     * while the rental server id is read from the local record itself.
     */
    public static InventoryTxnSyncMutation toMutation(
            InventoryTxnLocal local,
            Long resolvedProductServerId,
            Long resolvedProductUnitServerId) {

        require(local);
        requireClientRef(local);

        // deleted before it ever reached the server: nothing to send
        if (local.isDeleted() && local.getServerId() == null) {
            // Callers must handle a null result, which means the transaction is skipped.
            return null;
        }

        // inventory events are always sent as CREATE
        var operation = SyncOperation.CREATE;

        // The transaction's updatedAt is sent as it is; unlike the other mappers, no fallback to
        // the current time is applied.
        return new InventoryTxnSyncMutation(
                local.getClientRef(),
                local.getLocationId(),
                resolvedProductServerId,
                resolvedProductUnitServerId,
                local.getRentalServerId(),
                local.getDelta(),
                local.getReason(),
                local.getCreatedByServerId(),
                local.getUpdatedAt(),
                operation);
    }

    public static InventoryTxnLocal fromSyncData(InventoryTxnSyncData remote) {
        Objects.requireNonNull(remote);

        ProductLocal p = InventorySyncContext.findProductByServerId(remote.productId());
        ProductUnitLocal u = InventorySyncContext.findUnitByServerId(remote.productUnitId());
        RentalLocal r = InventorySyncContext.findRentalByServerId(remote.rentalId());

        // A server id with no local match leaves the local id null while the server id is still
        // stored; for example, productId 40 with no local product passes null and then 40.
        Long productLocalId = (p != null) ? p.getLocalId() : null;
        Long productUnitLocalId = (u != null) ? u.getLocalId() : null;
        Long rentalLocalId = (r != null) ? r.getLocalId() : null;

        return InventoryTxnLocal.fromServer(
                remote.locationId(),
                remote.id(),
                remote.clientRef(),
                productLocalId,
                remote.productId(),
                productUnitLocalId,
                remote.productUnitId(),
                rentalLocalId,
                remote.rentalId(),
                remote.delta(),
                remote.reason(),
                remote.createdBy(),
                remote.createdAt(),
                remote.updatedAt(),
                remote.version());
    }

    // validation
    private static void require(Object o) {
        // Called ahead of requireClientRef, so a null entity gets an IllegalArgumentException
        // rather than a NullPointerException.
        if (o == null) {
            throw new IllegalArgumentException("Entity must not be null");
        }
    }

    private static void requireClientRef(InventoryTxnLocal l) {
        if (l.getClientRef() == null) {
            throw new IllegalStateException("Missing clientRef");
        }
    }
}
