/*
 * Records stock movements for products at one location and derives the total, available and
 * reserved figures shown to users. Each posted delta first upserts the product's inventory row,
 * then inserts a transaction record, and only then applies the delta to the row. Structural deltas
 * are stored dirty so they get pushed, while availability deltas are stored as already synced.
 * Reserved quantities are never stored: they are summed on demand from prepared quantities on
 * order lines of active orders. As a conflict provider it exposes inventory-row conflicts and two
 * user resolutions that persist the row and notify the conflict event bus.
 */
package at.ralrimex.core.services;

import at.ralrimex.core.models.InventoryTxnLocal;
import at.ralrimex.core.models.OrderLineLocal;
import at.ralrimex.core.models.OrderLocal;
import at.ralrimex.core.models.ProductInventoryLocal;
import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.repo.interfaces.InventoryTxnLocalRepository;
import at.ralrimex.core.repo.interfaces.OrderLineLocalRepository;
import at.ralrimex.core.repo.interfaces.OrderLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductInventoryLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductUnitLocalRepository;
import at.ralrimex.core.sync.conflict.ConflictAware;
import at.ralrimex.core.sync.conflict.ConflictProvider;
import at.ralrimex.core.sync.event.ConflictEventBus;
import at.ralrimex.core.sync.util.SyncSignal;
import at.ralrimex.domain.identity.LocationId;
import at.ralrimex.domain.orders.enums.OrderStatus;

import java.util.List;
import java.util.Objects;

public class InventoryService implements ConflictProvider {

    private final ProductInventoryLocalRepository inventoryRepo;
    private final InventoryTxnLocalRepository txnRepo;
    private final OrderLocalRepository orderRepo;
    private final OrderLineLocalRepository orderLineRepo;
    private final ProductUnitLocalRepository unitRepo;
    /**
     * Stamped on every transaction built by buildTxn, so all movements recorded here belong to
     * this one location.
     */
    private final LocationId locationId;

    public InventoryService(
            ProductInventoryLocalRepository inventoryRepo,
            InventoryTxnLocalRepository txnRepo,
            OrderLocalRepository orderRepo,
            OrderLineLocalRepository orderLineRepo,
            ProductUnitLocalRepository unitRepo,
            LocationId locationId
    ) {
        this.inventoryRepo = Objects.requireNonNull(inventoryRepo);
        this.txnRepo = Objects.requireNonNull(txnRepo);
        this.orderRepo = Objects.requireNonNull(orderRepo);
        this.orderLineRepo = Objects.requireNonNull(orderLineRepo);
        this.unitRepo = Objects.requireNonNull(unitRepo);
        this.locationId = Objects.requireNonNull(locationId);
    }

    /**
     * STRUCTURAL:
     * Manual stock changes / unit creation and deletion.
     * Recorded as a dirty transaction and applied as a structural delta.
     */
    public void postStructuralDelta(
            Long productLocalId,
            Long productServerId,
            int delta,
            String reason,
            Long createdByServerId,
            Long rentalLocalId,
            Long rentalServerId,
            Long productUnitLocalId,
            Long productUnitServerId,
            String projectionRef
    ) {
        // A zero delta is rejected before any repository call, so neither an inventory row nor an
        // empty transaction is created for it.
        if (delta == 0) {
            throw new IllegalArgumentException("Structural delta cannot be zero");
        }

        // The row must exist before applyStructuralDelta runs; a null result aborts before the
        // transaction is inserted, so nothing is recorded.
        var row = inventoryRepo.upsertForProduct(productLocalId, productServerId);
        if (row == null) {
            throw new IllegalStateException("Inventory row missing after upsert");
        }

        // buildTxn copies projectionRef onto the transaction, but the structural path overwrites
        // it with null just below, so the argument has no effect here.
        InventoryTxnLocal txn = buildTxn(
                productLocalId,
                productServerId,
                delta,
                reason,
                createdByServerId,
                rentalLocalId,
                rentalServerId,
                productUnitLocalId,
                productUnitServerId,
                projectionRef
        );

        txn.setOrigin("CLIENT_STRUCTURAL");
        txn.setProjectionRef(null); // structural changes carry no projection reference

        // Marked dirty before insert so the stored record is picked up for pushing; it is inserted
        // before the row is changed, so the movement is recorded first.
        txn.markDirty();
        txnRepo.insert(txn);
        inventoryRepo.applyStructuralDelta(productLocalId, delta);
    }

    /**
     * AVAILABILITY / RESERVATION PROJECTION:
     * Order/rental effects on available stock.
     * Applied as an availability delta and linked to the given projection reference.
     */
    public void postAvailabilityDelta(
            Long productLocalId,
            Long productServerId,
            int delta,
            String reason,
            Long createdByServerId,
            Long rentalLocalId,
            Long rentalServerId,
            Long productUnitLocalId,
            Long productUnitServerId,
            String projectionRef
    ) {
        if (delta == 0) {
            throw new IllegalArgumentException("Availability delta cannot be zero");
        }

        // Same guard as the structural path: the row has to exist before the availability delta is
        // applied.
        var row = inventoryRepo.upsertForProduct(productLocalId, productServerId);
        if (row == null) {
            throw new IllegalStateException("Inventory row missing after upsert");
        }

        InventoryTxnLocal txn = buildTxn(
                productLocalId,
                productServerId,
                delta,
                reason,
                createdByServerId,
                rentalLocalId,
                rentalServerId,
                productUnitLocalId,
                productUnitServerId,
                projectionRef
        );

        txn.setOrigin("CLIENT_PROJECTION");
        txn.setProjectionRef(projectionRef);

        // Projection entries are stored as already synced,
        // so they do not trigger their own push.
        txn.markSynced();

        txnRepo.insert(txn);
        // Adjusts the row through the availability path rather than the structural one, matching
        // the CLIENT_PROJECTION origin set above.
        inventoryRepo.applyAvailabilityDelta(productLocalId, delta);
    }

    /**
     * A product without an inventory row reads as 0 available rather than failing.
     */
    public int getAvailable(Long productLocalId) {
        var row = inventoryRepo.findByProductLocalId(productLocalId);
        return row != null ? row.getQuantityAvailable() : 0;
    }

    public void ensureInventoryRow(Long productLocalId, Long productServerId) {
        inventoryRepo.upsertForProduct(productLocalId, productServerId);
    }

    /**
     * True as soon as at least one dirty transaction is counted for the product.
     */
    public boolean hasDirtyTransactions(Long productLocalId) {
        return txnRepo.countDirtyByProductLocalId(productLocalId) > 0;
    }

    public int getTotal(Long productLocalId) {
        var row = inventoryRepo.findByProductLocalId(productLocalId);
        return row != null ? row.getQuantityTotal() : 0;
    }

    /**
     * UI CALCULATION ONLY.
     */
    public AvailabilitySnapshot calculateAvailabilityForUi(ProductLocal product) {
        // Serialized products take total and available from unit counts; pooled products take them
        // from the inventory row. Example: pooled row with total 10, available 8 and 3 prepared on
        // active orders gives snapshot (10, 8, 3).
        Objects.requireNonNull(product, "product must not be null");

        Long productLocalId = product.getLocalId();

        if (product.isSerialized()) {
            return new AvailabilitySnapshot(
                    unitRepo.countByProductLocalId(productLocalId),
                    unitRepo.countAvailableByProductLocalId(productLocalId),
                    getReservedSerializedQuantityForUi(productLocalId)
            );
        }

        return new AvailabilitySnapshot(
                getTotal(productLocalId),
                getAvailable(productLocalId),
                getReservedPooledQuantityForUi(productLocalId)
        );
    }

    public int getUiAvailableForRental(ProductLocal product) {
        Objects.requireNonNull(product, "product must not be null");

        AvailabilitySnapshot snapshot = calculateAvailabilityForUi(product);

        // For serialized products reserved is not subtracted; the unit availability count is only
        // clamped at zero.
        if (product.isSerialized()) {
            return Math.max(0, snapshot.available());
        }

        // Example: available 8, reserved 3 gives 5; available 2, reserved 5 gives -3, which is
        // clamped to 0.
        return Math.max(0, snapshot.available() - snapshot.reserved());
    }

    /**
     * Order-unaware UI calculation by product identity.
     */
    public int getUiAvailableForRental(Long productLocalId, boolean serialized) {
        // Same rules as the product-based overload, but the caller supplies the serialized flag
        // and no snapshot is built, so serialized reservations are never queried.
        if (serialized) {
            return Math.max(0, unitRepo.countAvailableByProductLocalId(productLocalId));
        }

        return Math.max(
                0,
                getAvailable(productLocalId) - getReservedPooledQuantityForUi(productLocalId)
        );
    }

    /**
     * POOLED/NON-SERIALIZED PREP CAPACITY ONLY.
     *
     * Preparation capacity is only stock not already prepared for other active orders.
     */
    public int getUiAvailableForOrderPreparation(Long productLocalId) {
        // Same formula as the pooled branch of getUiAvailableForRental, so preparation and rental
        // limits agree for pooled stock.
        return Math.max(
                0,
                getAvailable(productLocalId) - getReservedPooledQuantityForUi(productLocalId)
        );
    }

    /**
     * POOLED/NON-SERIALIZED ONLY.
     *
     * Defensive invariant guard for code paths that must not prepare more pooled stock
     * than is currently unprepared for active orders.
     */
    public void requirePooledPreparationCapacity(Long productLocalId, int requestedQty) {
        // Example: available 8 with 6 already prepared gives capacity 2; a request of 2 passes, a
        // request of 3 throws IllegalStateException.
        if (requestedQty < 1) {
            throw new IllegalArgumentException("requestedQty must be >= 1");
        }

        int availableForPreparation = getUiAvailableForOrderPreparation(productLocalId);

        if (requestedQty > availableForPreparation) {
            throw new IllegalStateException(
                    "This item cannot be prepared right now. "
                            + "All available units are already prepared for other active orders. "
                            + "Return stock, unprepare another order, or cancel another order first."
            );
        }
    }

    /**
     * Active orders from the repository are filtered again: deleted ones are dropped and status is
     * compared by enum name, so a null status still counts as active. The reserved helpers call
     * this once per product, querying all active orders each time.
     */
    private List<Long> findActiveOrderIdsForUiReservations() {
        return orderRepo.findAllActive().stream()
                .filter(o -> !o.isDeleted())
                .filter(o -> {
                    String status = o.getStatus();
                    return !OrderStatus.CONVERTED.name().equals(status)
                            && !OrderStatus.CANCELLED.name().equals(status);
                })
                .map(OrderLocal::getLocalIdValue)
                .toList();
    }

    /**
     * Sums prepared quantities of non-deleted pooled lines for this product over every active
     * order, clamping negative values to 0, with one line query per order. Example: two active
     * orders preparing 2 and 1 give 3.
     */
    private int getReservedPooledQuantityForUi(Long productLocalId) {
        int reserved = 0;

        for (Long orderLocalId : findActiveOrderIdsForUiReservations()) {
            reserved += orderLineRepo.findByOrderLocalId(orderLocalId).stream()
                    .filter(l -> !l.isDeleted())
                    .filter(l -> !l.isSerialized())
                    .filter(l -> Objects.equals(l.getProductLocalId(), productLocalId))
                    .mapToInt(l -> Math.max(0, l.getPreparedQuantity()))
                    .sum();
        }

        return reserved;
    }

    /**
     * Like the pooled sum, but only serialized lines that are tied to a unit by local or server id
     * count; serialized lines without a unit add nothing.
     */
    private int getReservedSerializedQuantityForUi(Long productLocalId) {
        int reserved = 0;

        for (Long orderLocalId : findActiveOrderIdsForUiReservations()) {
            reserved += orderLineRepo.findByOrderLocalId(orderLocalId).stream()
                    .filter(l -> !l.isDeleted())
                    .filter(OrderLineLocal::isSerialized)
                    .filter(l -> Objects.equals(l.getProductLocalId(), productLocalId))
                    .filter(l -> l.getProductUnitLocalId() != null || l.getProductUnitServerId() != null)
                    .mapToInt(l -> Math.max(0, l.getPreparedQuantity()))
                    .sum();
        }

        return reserved;
    }

    /**
     * Figures for one product: total, currently available, and quantity prepared on active orders.
     */
    public record AvailabilitySnapshot(int total, int available, int reserved) {}

    /**
     * Creates the local transaction for this service's location and attaches projectionRef; origin
     * and dirty or synced state are left for the callers to set.
     */
    private InventoryTxnLocal buildTxn(
            Long productLocalId,
            Long productServerId,
            int delta,
            String reason,
            Long createdByServerId,
            Long rentalLocalId,
            Long rentalServerId,
            Long productUnitLocalId,
            Long productUnitServerId,
            String projectionRef
    ) {
        InventoryTxnLocal txn = InventoryTxnLocal.newLocal(
                locationId,
                productLocalId,
                productServerId,
                productUnitLocalId,
                productUnitServerId,
                rentalLocalId,
                rentalServerId,
                delta,
                reason,
                createdByServerId
        );

        txn.setProjectionRef(projectionRef);
        return txn;
    }


    @Override
    public List<ConflictAware> findConflicts() {
        // inventory conflicts are raw sync facts on inventory level
        return List.copyOf(inventoryRepo.findConflicts());
    }

    /**
     * User chooses: discard local changes => accept server state
     */
    public void discardLocalChanges(ProductInventoryLocal local) {
        Objects.requireNonNull(local);
        // The row takes the server state first, is persisted, and only then are listeners told, so
        // a conflict view refreshing on the event reads the resolved row.
        local.resolveConflictAcceptServer();
        inventoryRepo.update(local);
        ConflictEventBus.fireConflictsChanged();
    }

    /**
     * User chooses: retry later => keep result glued until next push attempt
     */
    public void retryLater(ProductInventoryLocal local) {
        Objects.requireNonNull(local);
        // The sync problem is cleared and the row marked dirty so the next push retries it; the
        // global sync signal is raised before conflict listeners are notified.
        local.clearSyncProblem();
        local.markDirty();
        inventoryRepo.update(local);
        SyncSignal.markDirty();
        ConflictEventBus.fireConflictsChanged();
    }
}
