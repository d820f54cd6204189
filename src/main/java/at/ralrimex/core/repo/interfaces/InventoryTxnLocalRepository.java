/*
 * Declares storage for local inventory transactions. It covers insert and lookups by rental,
 * product, local id, server id and client reference, and the outbound side: dirty rows, binding a
 * server id with its version, and recording a conflict. It also holds per-scope last-sync
 * timestamps, server upserts, and removal of projection rows by rental or projection reference.
 */
package at.ralrimex.core.repo.interfaces;

import at.ralrimex.core.models.InventoryTxnLocal;
import at.ralrimex.domain.sync.payload.inventory.InventoryTxnSyncData;

import java.time.OffsetDateTime;
import java.util.List;

public interface InventoryTxnLocalRepository {

    InventoryTxnLocal insert(InventoryTxnLocal txn);

    List<InventoryTxnLocal> findByRentalLocalId(Long rentalLocalId);

    List<InventoryTxnLocal> findByProductLocalId(Long productLocalId);

    List<InventoryTxnLocal> findDirty();

    InventoryTxnLocal findByClientRef(String clientRef);

    void bindServerId(
            Long localId,
            Long serverTxnId,
            int version
    );

    void markConflict(
            Long localId,
            String conflictType,
            String message
    );

    /**
     * The scope is a plain String here, while SyncCursorRepository keys its cursors by SyncScope.
     */
    OffsetDateTime getLastSyncAt(String scope);

    void setLastSyncAt(String scope, OffsetDateTime ts);

    int countDirtyByProductLocalId(Long productLocalId);

    InventoryTxnLocal findByServerId(Long serverId);

    InventoryTxnLocal findByLocalId(Long localId);

    InventoryTxnLocal upsertFromServer(InventoryTxnSyncData data);

    void deleteProjectionByRentalLocalId(Long rentalLocalId);

    void deleteProjectionByProjectionRef(String projectionRef);

    List<InventoryTxnLocal> findAll();

    void bindProductUnitServerIdByLocalUnitId(Long productUnitLocalId, Long productUnitServerId);
}
