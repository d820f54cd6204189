/*
 * Resolves order conflicts by discarding or requeuing an order together with its lines. Discard
 * reloads the order inside a transaction and branches on whether the server knows it. A local-only
 * order is hard-deleted with its lines after any reserved serialized units are released. A
 * server-known order and its lines are instead marked synced to accept the server's state. Retry
 * later clears the sync problems, marks the order and its conflicted lines dirty, and raises the
 * sync signal once the transaction block has returned.
 */
package at.ralrimex.core.sync.conflict.resolution;

import at.ralrimex.core.models.OrderLineLocal;
import at.ralrimex.core.models.OrderLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.repo.interfaces.OrderLineLocalRepository;
import at.ralrimex.core.repo.interfaces.OrderLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductUnitLocalRepository;
import at.ralrimex.core.sync.conflict.ConflictResolver;
import at.ralrimex.core.sync.conflict.EntityKind;
import at.ralrimex.core.sync.util.SyncSignal;
import at.ralrimex.core.tx.TxManager;
import at.ralrimex.domain.inventory.enums.ProductUnitStatus;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;

public class OrderConflictResolver implements ConflictResolver<OrderLocal> {

    private final OrderLocalRepository orderRepo;
    private final OrderLineLocalRepository lineRepo;
    private final ProductUnitLocalRepository unitRepo;
    private final TxManager tx;

    public OrderConflictResolver(
            OrderLocalRepository orderRepo,
            OrderLineLocalRepository lineRepo,
            ProductUnitLocalRepository unitRepo,
            TxManager tx
    ) {
        this.orderRepo = orderRepo;
        this.lineRepo = lineRepo;
        this.unitRepo = unitRepo;
        this.tx = tx;
    }

    @Override
    public EntityKind entityKind() {
        return EntityKind.ORDER;
    }

    @Override
    public void discard(OrderLocal order) {
        tx.inTxVoid(() -> {
            // Reloading by local id inside the transaction bases the decision on the stored state
            // rather than on the passed-in copy; a missing order leaves nothing to resolve.
            OrderLocal fresh = orderRepo.findByLocalId(order.getLocalId());
            if (fresh == null) return;

            List<OrderLineLocal> lines = lineRepo.findByOrderLocalId(fresh.getLocalIdValue());

            // A null server id means the order never reached the server, so deleting it locally
            // loses nothing the server holds.
            if (fresh.getServerId() == null) {
                // Local-only order blocked by conflict -> throw everything away
                discardLocalOnlyOrder(fresh, lines);
            } else {
                // Already persisted on server -> accept server state on this device
                acceptServerState(fresh, lines);
            }
        });

    }

    @Override
    public void retryLater(OrderLocal order) {
        tx.inTxVoid(() -> {
            OrderLocal fresh = orderRepo.findByLocalId(order.getLocalId());
            if (fresh == null) return;

            fresh.clearSyncProblem();
            fresh.markDirty();
            fresh.setUpdatedAt(now());
            orderRepo.update(fresh);

            for (OrderLineLocal line : lineRepo.findByOrderLocalId(fresh.getLocalIdValue())) {
                // Only lines that carry a conflict type are reset; the other lines keep their
                // current sync state.
                if (line.getConflictType() != null) {
                    line.clearSyncProblem();
                    line.markDirty();
                    line.setUpdatedAt(now());
                    lineRepo.update(line);
                }
            }
        });

        // Signalled after inTxVoid returns, once the order and line updates have run.
        SyncSignal.markDirty();
    }

    private void discardLocalOnlyOrder(OrderLocal order, List<OrderLineLocal> lines) {
        // For serialized lines: restore the reserved unit to AVAILABLE before throwing the local reservation away.
        for (OrderLineLocal line : lines) {
            // The unit is released before the line is deleted, because the unit's local id is read
            // from that line.
            releaseReservedSerializedUnitIfNeeded(line);
            lineRepo.deleteHard(line.getLocalId());
        }

        // The lines are removed first and the order last.
        orderRepo.deleteHard(order.getLocalId());
    }

    /**
     * Clears any local deleted flag and the sync problem, then marks the order and every one of
     * its lines synced, whether or not a line had its own conflict.
     */
    private void acceptServerState(OrderLocal order, List<OrderLineLocal> lines) {
        order.setDeleted(false);
        order.clearSyncProblem();
        order.markSynced();
        order.setUpdatedAt(now());
        orderRepo.update(order);

        for (OrderLineLocal line : lines) {
            line.clearSyncProblem();
            line.markSynced();
            line.setUpdatedAt(now());
            lineRepo.update(line);
        }

        // Unlike retryLater, this signal is raised from inside the transaction.
        SyncSignal.markDirty();
    }

    private void releaseReservedSerializedUnitIfNeeded(OrderLineLocal line) {
        if (!line.isSerialized()) {
            return;
        }

        // Serialized lines without a unit id, or whose unit no longer exists, are skipped.
        if (line.getProductUnitLocalId() == null) return;

        ProductUnitLocal unit = unitRepo.findByLocalId(line.getProductUnitLocalId());
        if (unit == null) {
            return;
        }

        // Only a RESERVED unit goes back to AVAILABLE, and it is then marked synced rather than
        // dirty; units in any other status are left unchanged.
        if (unit.getStatus() == ProductUnitStatus.RESERVED) {
            unit.setStatus(ProductUnitStatus.AVAILABLE);
            unit.setUpdatedAt(now());
            unit.markSynced();
            unitRepo.update(unit);
        }
    }

    /**
     * All timestamps written by this resolver are in UTC.
     */
    private OffsetDateTime now() {
        return OffsetDateTime.now(ZoneOffset.UTC);
    }
}
