/*
 * Manages locally stored orders and their lines: read queries, building UI overview rows,
 * preparing and unpreparing pooled and serialized lines, cancelling, resolving sync conflicts, and
 * turning a fully prepared order into a rental. Most commands follow one pattern inside
 * tx.inTxVoid: load the order with findByLocalId, reject terminal orders, load the line with
 * requireLine and check it belongs to the order, change and save it, then call
 * refreshOrderStatusAfterPreparation to recompute the order status from its non-deleted lines.
 * SyncSignal.markDirty follows the transaction call. Serialized lines also move their assigned
 * unit between AVAILABLE and RESERVED through applyOrderOwnedUnitStatus.
 */
package at.ralrimex.core.services;

import at.ralrimex.core.auth.AuthenticatedStaffContext;
import at.ralrimex.core.models.CustomerLocal;
import at.ralrimex.core.models.OrderLineLocal;
import at.ralrimex.core.models.OrderLocal;
import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.models.RentalLocal;
import at.ralrimex.core.models.ui.OrderOverviewRow;
import at.ralrimex.core.repo.interfaces.CustomerLocalRepository;
import at.ralrimex.core.repo.interfaces.OrderLineLocalRepository;
import at.ralrimex.core.repo.interfaces.OrderLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductUnitLocalRepository;
import at.ralrimex.core.sync.conflict.ConflictAware;
import at.ralrimex.core.sync.conflict.ConflictProvider;
import at.ralrimex.core.sync.event.ConflictEventBus;
import at.ralrimex.core.sync.util.SyncSignal;
import at.ralrimex.core.tx.TxManager;
import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.identity.LocationId;
import at.ralrimex.domain.inventory.enums.ProductUnitStatus;
import at.ralrimex.domain.orders.enums.OrderLineStatus;
import at.ralrimex.domain.orders.enums.OrderStatus;
import at.ralrimex.domain.orders.models.OrderLine;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;

/**
 * Business logic for orders, covering preparation and conversion to rentals.
 *
 * <p>Status flow: DRAFT → OPEN → IN_PREPARATION → READY_FOR_PICKUP → CONVERTED</p>
 */
public class OrderService implements ConflictProvider {

    /**
     * Used only by currentUserId, which supplies the creating user for createDraftOrder.
     */
    private final AuthenticatedStaffContext authenticatedStaffContext;
    private final OrderLocalRepository orderRepo;
    private final OrderLineLocalRepository lineRepo;
    private final ProductLocalRepository productRepo;
    private final ProductUnitLocalRepository unitRepo;
    private final CustomerLocalRepository customerRepo;
    private final TxManager tx;
    /**
     * Passed as the location value of every order built in createDraftOrder.
     */
    private final LocationId locationId;
    /**
     * Used only by convertToRental to build the rental from the prepared lines.
     */
    private final RentalService rentalService;
    /**
     * Used only by preparePooledQuantity, which asks it for a capacity check before the prepared
     * counter of a pooled line grows.
     */
    private final InventoryService inventoryService;

    /**
     * Every dependency is checked with requireNonNull, so a missing one fails here with a
     * NullPointerException and not later inside a transaction.
     */
    public OrderService(AuthenticatedStaffContext authenticatedStaffContext,
                        OrderLocalRepository orderRepo,
                        OrderLineLocalRepository lineRepo,
                        ProductLocalRepository productRepo,
                        ProductUnitLocalRepository unitRepo,
                        CustomerLocalRepository customerRepo,
                        TxManager tx,
                        LocationId locationId,
                        RentalService rentalService,
                        InventoryService inventoryService) {
        this.authenticatedStaffContext = Objects.requireNonNull(authenticatedStaffContext);
        this.orderRepo = Objects.requireNonNull(orderRepo);
        this.lineRepo = Objects.requireNonNull(lineRepo);
        this.productRepo = Objects.requireNonNull(productRepo);
        this.unitRepo = Objects.requireNonNull(unitRepo);
        this.customerRepo = Objects.requireNonNull(customerRepo);
        this.tx = Objects.requireNonNull(tx);
        this.locationId = Objects.requireNonNull(locationId);
        this.rentalService = Objects.requireNonNull(rentalService);
        this.inventoryService = Objects.requireNonNull(inventoryService);
    }

    // ─── Helpers ────────────────────────────────────────────────────────────

    private long currentUserId() {
        // Delegates to requireCurrentUserId; its only caller is createDraftOrder.
        return authenticatedStaffContext.requireCurrentUserId();
    }

    /**
     * Timestamps written by this class are in UTC; only the overview converts to the system
     * default zone for display.
     */
    private OffsetDateTime now() {
        return OffsetDateTime.now(ZoneOffset.UTC);
    }

    // ─── Queries ────────────────────────────────────────────────────────────

    /** Find order by localId or fail fast. */
    public OrderLocal findByLocalId(Long localId) {
        // The repository signals a missing order with null; this turns it into an
        // IllegalArgumentException, so callers running inside tx.inTxVoid stop before any change
        // is made.
        OrderLocal order = orderRepo.findByLocalId(localId);
        if (order == null) {
            throw new IllegalArgumentException("Order not found: " + localId);
        }
        return order;
    }

    /** Find lines for order. */
    public List<OrderLineLocal> findLines(Long orderLocalId) {
        // Returns the lines exactly as the repository gives them, deleted ones included; callers
        // that need active lines filter isDeleted themselves.
        return lineRepo.findByOrderLocalId(orderLocalId);
    }

    /** Find all active orders. */
    public List<OrderLocal> findAllActive() {
        return orderRepo.findAllActive();
    }

    /** Count active orders. */
    public long countActive() {
        return orderRepo.countActive();
    }

    /** Load order overview rows for UI display (all statuses except CANCELLED/CONVERTED). */
    public List<OrderOverviewRow> loadOverviewRows() {
        // CANCELLED and CONVERTED orders are dropped after loading, in memory. Each remaining
        // order costs one line query and, if it has a customer id, one customer query. Mapping
        // also attaches or detaches a domain model on the loaded order object, which the row then
        // carries.
        List<OrderLocal> orders = orderRepo.findAllForOverview();

        return orders.stream()
                .filter(o -> !OrderStatus.CANCELLED.name().equals(o.getStatus())
                        && !OrderStatus.CONVERTED.name().equals(o.getStatus()))
                .map(order -> {
                    // Deleted lines are excluded before any count, so totalLines and the progress
                    // figures cover only lines still present.
                    List<OrderLineLocal> lines =
                            lineRepo.findByOrderLocalId(order.getLocalIdValue())
                                    .stream()
                                    .filter(line -> !line.isDeleted())
                                    .toList();

                    // Attach the domain model only when every line can provide one
                    boolean domainReady = lines.stream().allMatch(OrderLineLocal::isDomainReady);

                    // attachDomain is used only when every remaining line reports isDomainReady;
                    // an order with no lines passes allMatch and gets a domain model built from an
                    // empty list. Otherwise any earlier domain model is detached.
                    if (domainReady) {
                        List<OrderLine> domainLines = lines.stream()
                                .map(OrderLineLocal::getDomain)
                                .toList();
                        order.attachDomain(order.toDomain(domainLines));
                    } else {
                        order.detachDomain();
                    }

                    // Customer display name lookup (DB only if customerLocalId != null)
                    String customerDisplay = "-";

                    // The display falls back to "-" both when the order has no customer id and
                    // when the id no longer finds a customer.
                    if (order.getCustomerLocalId() != null) {
                        CustomerLocal customer = customerRepo.findByLocalId(order.getCustomerLocalId());

                        if (customer != null) {
                            customerDisplay = customer.getDisplayName();
                        }
                    }

                    // Derived fields from lines
                    int totalLines = lines.size();

                    // Counts lines whose isPrepared is true, cancelled-status lines included,
                    // while the percentage below leaves cancelled lines out, so the two figures
                    // can disagree.
                    int preparedLines = (int) lines.stream()
                            .filter(OrderLineLocal::isPrepared)
                            .count();

                    // Percentage of prepared units over required units among non-cancelled lines.
                    // Example: lines needing 4 with 1 prepared and 2 with 2 prepared give 3 of 6,
                    // so 300 / 6 = 50. Integer division truncates, so 1 of 3 shows 33.
                    int progressPercent;

                    if (lines.isEmpty()) {
                        progressPercent = 0;
                    } else {
                        int required = lines.stream()
                                .filter(line -> !OrderLineStatus.CANCELLED.name().equals(line.getStatus()))
                                .mapToInt(OrderLineLocal::getRequiredQuantity)
                                .sum();

                        int prepared = lines.stream()
                                .filter(line -> !OrderLineStatus.CANCELLED.name().equals(line.getStatus()))
                                .mapToInt(OrderLineLocal::getPreparedQuantity)
                                .sum();

                        // When every line is cancelled the required sum is 0, and the guard
                        // returns 0 instead of dividing by zero.
                        progressPercent = required <= 0 ? 0 : (prepared * 100) / required;
                    }

                    // The pickup instant is shifted to the system default zone before formatting,
                    // so the shown date can differ from the UTC date near midnight.
                    String expectedPickup = order.getExpectedPickupAt() != null
                            ? order.getExpectedPickupAt()
                                    .atZoneSameInstant(ZoneId.systemDefault())
                                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
                            : "-";

                    // Same conversion as the date above, giving a 24-hour time; both fields are
                    // "-" when no pickup time is set.
                    String expectedTime = order.getExpectedPickupAt() != null
                            ? order.getExpectedPickupAt()
                                    .atZoneSameInstant(ZoneId.systemDefault())
                                    .format(DateTimeFormatter.ofPattern("HH:mm"))
                            : "-";

                    // A missing title is shown as "(untitled order)"; the order itself is passed
                    // along so the UI can reach the attached domain model.
                    return new OrderOverviewRow(
                            order.getLocalIdValue(),
                            order.getTitle() != null ? order.getTitle() : "(untitled order)",
                            customerDisplay,
                            expectedPickup,
                            expectedTime,
                            order.getStatus(),
                            progressPercent,
                            preparedLines,
                            totalLines,
                            order
                    );
                })
                .toList();
    }

    // ─── Preparation Commands ───────────────────────────────────────────────

    /**
     * Prepare a pooled quantity (add to preparedQuantity counter).
     * Does NOT access individual units.
     */
    public void preparePooledQuantity(Long orderLocalId, Long lineLocalId, int qty) {
        // Rejects zero and negative amounts before a transaction is opened.
        if (qty < 1) {
            throw new IllegalArgumentException("qty must be >= 1");
        }
        // Steps run in one transaction: the order must be non-terminal, the line must belong to it
        // and be pooled, then the counter grows and the order status is recomputed.
        tx.inTxVoid(() -> {
            OrderLocal order = findByLocalId(orderLocalId);
            requireEditable(order);

            OrderLineLocal line = requireLine(lineLocalId, orderLocalId);
            if (line.isSerialized()) {
                throw new IllegalStateException("Serialized line must use prepareSerializedLine");
            }
            // The capacity check runs before prepareSome, so if it throws the line is left
            // unchanged and nothing is saved.
            inventoryService.requirePooledPreparationCapacity(line.getProductLocalId(), qty);
            line.prepareSome(qty);
            lineRepo.update(line);

            // Must come after lineRepo.update, since the refresh reads the lines back from the
            // repository to decide the new status.
            refreshOrderStatusAfterPreparation(order);
        });
        // Reached only after inTxVoid returns, so a command that threw inside the transaction does
        // not raise the signal.
        SyncSignal.markDirty();
    }

    /**
     * Unprepare a pooled quantity (remove from preparedQuantity counter).
     * Does NOT access individual units.
     */
    public void unpreparePooledQuantity(Long orderLocalId, Long lineLocalId, int qty) {
        // Same guard as preparePooledQuantity: the amount must be at least 1.
        if (qty < 1) {
            throw new IllegalArgumentException("qty must be >= 1");
        }
        tx.inTxVoid(() -> {
            OrderLocal order = findByLocalId(orderLocalId);
            requireEditable(order);

            OrderLineLocal line = requireLine(lineLocalId, orderLocalId);
            if (line.isSerialized()) {
                throw new IllegalStateException("Serialized line must use unprepareSerializedLine");
            }
            // No inventory check is needed when lowering the counter; any limit on how far it can
            // drop is left to unprepareSome.
            line.unprepareSome(qty);
            lineRepo.update(line);

            refreshOrderStatusAfterPreparation(order);
        });
        SyncSignal.markDirty();
    }

    /**
     * Prepare a serialized line (prepare its assigned unit with quantity 1).
     * Unit must be AVAILABLE and get reserved for the order.
     */
    public void prepareSerializedLine(Long orderLocalId, Long lineLocalId) {
        // A serialized line is prepared by reserving its single assigned unit and setting the
        // prepared count to 1; the unit must be assigned first, for example through
        // assignSerializedUnitAndPrepare.
        tx.inTxVoid(() -> {
            OrderLocal order = findByLocalId(orderLocalId);
            requireEditable(order);
            
            OrderLineLocal line = requireLine(lineLocalId, orderLocalId);
            if (!line.isSerialized()) {
                throw new IllegalStateException("Pooled line must use quantity-based prepare flow");
            }
            
            if (line.getProductUnitLocalId() == null) {
                throw new IllegalStateException("Serialized line requires an assigned unit before preparation");
            }

            // Makes repeated calls harmless: an already prepared line returns before
            // reserveUnitForPreparedOrder, which would throw because the unit is already RESERVED.
            // The early return skips the status refresh, but the sync signal after the transaction
            // still fires.
            if (line.isPrepared()) {
                return;
            }
            
            // Get the unit
            ProductUnitLocal unit = unitRepo.findByLocalId(line.getProductUnitLocalId());
            // A unit id on the line with no matching unit row aborts the whole transaction,
            // leaving the line unprepared.
            if (unit == null) {
                throw new IllegalStateException("Product unit not found");
            }
            
            // Reserve unit for this order
            reserveUnitForPreparedOrder(unit);
            
            // Mark line as prepared with quantity 1
            line.prepareSome(1);
            // The line is stamped and marked dirty so the prepared state is picked up as a local
            // change.
            line.setUpdatedAt(now());
            line.markDirty();
            lineRepo.update(line);
            
            refreshOrderStatusAfterPreparation(order);
        });
        SyncSignal.markDirty();
    }

    /**
     * Unprepare a serialized line (remove its prepared unit and release the reservation).
     */
    public void unprepareSerializedLine(Long orderLocalId, Long lineLocalId) {
        // Reverses prepareSerializedLine: frees the reserved unit and drops the prepared count
        // back by one.
        tx.inTxVoid(() -> {
            OrderLocal order = findByLocalId(orderLocalId);
            requireEditable(order);
            
            OrderLineLocal line = requireLine(lineLocalId, orderLocalId);
            if (!line.isSerialized()) {
                throw new IllegalStateException("Pooled line must use quantity-based unprepare flow");
            }

            // Nothing prepared means nothing to undo; the call returns without touching the unit
            // or the order status.
            if (line.getPreparedQuantity() <= 0) {
                return;
            }

            // A missing unit id or a unit row that no longer exists does not block unpreparing;
            // only the line counter changes then.
            if (line.getProductUnitLocalId() != null) {
                ProductUnitLocal unit = unitRepo.findByLocalId(line.getProductUnitLocalId());
                if (unit != null) {
                    releaseReservedUnit(unit);
                }
            }
            
            // Remove the single prepared unit
            line.unprepareSome(1);
            line.setUpdatedAt(now());
            line.markDirty();
            lineRepo.update(line);
            
            refreshOrderStatusAfterPreparation(order);
        });
        SyncSignal.markDirty();
    }

    /**
     * Only AVAILABLE units can be reserved; any other status, including an earlier RESERVED,
     * throws and aborts the calling transaction.
     */
    private void reserveUnitForPreparedOrder(ProductUnitLocal unit) {
        if (unit.getStatus() != ProductUnitStatus.AVAILABLE) {
            throw new IllegalStateException("Unit is not available for order preparation");
        }

        applyOrderOwnedUnitStatus(unit, ProductUnitStatus.RESERVED);
    }

    /**
     * Only a RESERVED unit is set back to AVAILABLE; a unit in any other status is left as it is
     * without error.
     */
    private void releaseReservedUnit(ProductUnitLocal unit) {
        if (unit.getStatus() == ProductUnitStatus.RESERVED) {
            applyOrderOwnedUnitStatus(unit, ProductUnitStatus.AVAILABLE);
        }
    }

    /**
     * Reopen a non-terminal order by recomputing its status from its lines.
     */
    public void reopenOrder(Long orderLocalId) {
        // Does not force a status; it reruns the line-based recomputation, so a DRAFT order stays
        // DRAFT and a fully prepared one returns to READY_FOR_PICKUP.
        tx.inTxVoid(() -> {
            OrderLocal order = findByLocalId(orderLocalId);
            if (order.isTerminal()) {
                throw new IllegalStateException("Cannot reopen terminal order");
            }
            refreshOrderStatusAfterPreparation(order);
        });
        SyncSignal.markDirty();
    }

    /**
     * Cancel an active (non-terminal) order.
     * Lines never synced are removed; synced lines and the order are marked deleted.
     */
    public void cancelOrder(Long orderLocalId) {
        // Unlike the other commands, a terminal order is not an error here: the call returns and
        // leaves it unchanged.
        tx.inTxVoid(() -> {
            OrderLocal order = findByLocalId(orderLocalId);

            if (order.isTerminal()) {
                return;
            }

            List<OrderLineLocal> lines = lineRepo.findByOrderLocalId(orderLocalId);
            // Only non-deleted lines count as prepared work; any prepared quantity on them blocks
            // cancellation until it is unprepared.
            boolean hasPreparedWork = lines.stream()
                    .filter(l -> !l.isDeleted())
                    .anyMatch(l -> l.getPreparedQuantity() > 0);
            if (hasPreparedWork) {
                throw new IllegalStateException("Cannot cancel order with prepared work; unprepare first");
            }

            // Every line is handled, deleted ones included. A line without a server id is removed
            // outright; one with a server id is marked deleted and saved with a new timestamp.
            for (OrderLineLocal line : lines) {
                if (line.getServerId() == null) {
                    lineRepo.deleteHard(line.getLocalId());
                } else {
                    line.markDeleted();
                    line.setUpdatedAt(now());
                    lineRepo.update(line);
                }
            }

            // The order is always kept and marked deleted, even when it never received a server
            // id.
            order.markDeleted();
            orderRepo.update(order);
        });
        SyncSignal.markDirty();
    }

    // ─── Conflicts ──────────────────────────────────────────────────────────

    @Override
    public List<ConflictAware> findConflicts() {
        // List.copyOf widens the repository result to the ConflictAware element type and returns
        // an unmodifiable copy; it throws if the repository list holds a null.
        return List.copyOf(orderRepo.findConflicts());
    }

    /**
     * Discard local changes for an order.
     * This will clear the conflict flags and mark the order as clean (server wins).
     */
    public void discardLocalChanges(OrderLocal local) {
        // Runs without tx and does not raise SyncSignal, only the conflict event, since accepting
        // the server version leaves nothing local to upload.
        Objects.requireNonNull(local);

        local.resolveConflictAcceptServer();

        orderRepo.update(local);
        ConflictEventBus.fireConflictsChanged();
    }

    /**
     * Retry sync later for an order.
     * This will clear the error/conflict state and mark the order as dirty (will be retried on next sync).
     */
    public void retryLater(OrderLocal local) {
        // Also runs without tx; the order is cleared and marked dirty, then both the sync signal
        // and the conflict event fire, so the conflict list and the next sync both see the change.
        Objects.requireNonNull(local);

        local.clearSyncProblem();
        local.markDirty();

        orderRepo.update(local);
        SyncSignal.markDirty();
        ConflictEventBus.fireConflictsChanged();
    }

    /**
     * Replaces the order's client reference with the value ClientEntityRef.require returns for the
     * current one, before the order is first inserted.
     */
    private void ensureClientRef(OrderLocal order) {
        order.setClientRef(ClientEntityRef.require(order.getClientRef()));
    }

    /**
     * Same step for a new line, applied before lineRepo.insert in both add-line commands.
     */
    private void ensureClientRef(OrderLineLocal line) {
        line.setClientRef(ClientEntityRef.require(line.getClientRef()));
    }

    /**
     * A missing product is an IllegalStateException here, unlike the IllegalArgumentException of
     * findByLocalId.
     */
    private ProductLocal requireProduct(Long productLocalId) {
        ProductLocal product = productRepo.findByLocalId(productLocalId);
        if (product == null) {
            throw new IllegalStateException("Product not found: " + productLocalId);
        }

        return product;
    }

    /**
     * Loads a line and checks its order id with Objects.equals, so a null order id on either side
     * fails the check. The deleted flag is not checked here.
     */
    private OrderLineLocal requireLine(Long lineLocalId, Long orderLocalId) {
        OrderLineLocal line = lineRepo.findByLocalId(lineLocalId);
        if (line == null) {
            throw new IllegalStateException("Order line not found: " + lineLocalId);
        }

        if (!Objects.equals(line.getOrderLocalId(), orderLocalId)) {
            throw new IllegalStateException("Order line does not belong to order");
        }

        return line;
    }

    /**
     * Terminal orders cannot be changed; the exception aborts the surrounding transaction.
     */
    private void requireEditable(OrderLocal order) {
        if (order.isTerminal()) {
            throw new IllegalStateException("Order is terminal");
        }
    }

    /**
     * Status is derived from non-deleted lines in this order: DRAFT stays DRAFT; no lines gives
     * OPEN; all prepared gives READY_FOR_PICKUP; at least one line with prepared quantity gives
     * IN_PREPARATION; otherwise OPEN. Example: one fully prepared line and one with 0 prepared
     * gives IN_PREPARATION. Lines are read from the repository, so callers must save line changes
     * first.
     */
    private void refreshOrderStatusAfterPreparation(OrderLocal order) {
        List<OrderLineLocal> lines = lineRepo.findByOrderLocalId(order.getLocalIdValue());
        List<OrderLineLocal> activeLines = lines.stream().filter(l -> !l.isDeleted()).toList();

        String nextStatus;
        if (order.isDraft()) {
            nextStatus = OrderStatus.DRAFT.name();
        } else if (activeLines.isEmpty()) {
            nextStatus = OrderStatus.OPEN.name();
        } else {
            boolean allPrepared = activeLines.stream().allMatch(OrderLineLocal::isPrepared);
            boolean anyPrepared = activeLines.stream().anyMatch(l -> l.getPreparedQuantity() > 0);
            if (allPrepared) {
                nextStatus = OrderStatus.READY_FOR_PICKUP.name();
            } else if (anyPrepared) {
                nextStatus = OrderStatus.IN_PREPARATION.name();
            } else {
                nextStatus = OrderStatus.OPEN.name();
            }
        }

        // setStatusSilently and setUpdatedAt are followed by a save, which runs inside the
        // caller's transaction.
        order.setStatusSilently(nextStatus);
        order.setUpdatedAt(now());
        orderRepo.update(order);
    }

    // ─── Conversion to Rental ───────────────────────────────────────────────

    /**
     * Convert a READY_FOR_PICKUP order to a rental.
     * Uses RentalService internally.
     * Returns the created rental's localId.
     */
    public Long convertToRental(Long orderLocalId) {
        // Validation and rental creation run outside any transaction here; only the final status
        // change is wrapped in tx.inTxVoid.
        OrderLocal order = findByLocalId(orderLocalId);

        // The stored status must already be READY_FOR_PICKUP, and a rental needs a customer.
        if (!OrderStatus.READY_FOR_PICKUP.name().equals(order.getStatus())) {
            throw new IllegalStateException("Order must be READY_FOR_PICKUP before conversion");
        }
        if (order.getCustomerLocalId() == null) {
            throw new IllegalStateException("Order must have a customer before conversion");
        }

        List<OrderLineLocal> lines = lineRepo.findByOrderLocalId(orderLocalId)
                .stream()
                .filter(l -> !l.isDeleted())
                .toList();

        // Deleted lines are ignored; an order whose lines are all deleted cannot be converted.
        if (lines.isEmpty()) {
            throw new IllegalStateException("Order has no lines");
        }
        boolean allPrepared = lines.stream().allMatch(OrderLineLocal::isPrepared);
        if (!allPrepared) {
            throw new IllegalStateException("Not all order lines are prepared");
        }

        // Per-line checks ensure every input built below has usable data: pooled lines need a
        // positive prepared quantity and serialized lines need their unit id.
        lines.forEach(line -> {
            if (!line.isSerialized() && line.getPreparedQuantity() <= 0) {
                throw new IllegalStateException("Pooled prepared line has no prepared quantity");
            }
            if (line.isSerialized() && !line.isPrepared()) {
                throw new IllegalStateException("Serialized line is not prepared");
            }
            if (line.isSerialized() && line.getProductUnitLocalId() == null) {
                throw new IllegalStateException("Serialized prepared line missing product unit local id");
            }
        });

        // Build prepared order lines for rental conversion
        List<RentalService.PreparedOrderLineInput> preparedLines = lines.stream()
                .map(line -> line.isSerialized()
                        ? new RentalService.PreparedOrderLineInput(
                                line.getProductLocalId(),
                                line.getProductUnitLocalId(),
                                1)
                        : new RentalService.PreparedOrderLineInput(
                                line.getProductLocalId(),
                                null,
                                line.getPreparedQuantity()))
                .toList();

        // Determine checkout and due dates
        OffsetDateTime checkoutAt = now();
        // Due date is the expected pickup time when set; otherwise seven days after checkout.
        OffsetDateTime dueAt = order.getExpectedPickupAt() != null
                ? order.getExpectedPickupAt()
                : checkoutAt.plusDays(7);

        // Create rental via RentalService
        RentalLocal rental = rentalService.createRentalFromOrder(
                order.getCustomerLocalId(),
                checkoutAt,
                dueAt,
                order.getNotes(),
                preparedLines);

        // Runs only after createRentalFromOrder has returned a rental. The order is loaded again
        // inside the transaction rather than reusing the copy read before the rental was created.
        tx.inTxVoid(() -> {
            OrderLocal fresh = findByLocalId(orderLocalId);
            fresh.markConverted();
            orderRepo.update(fresh);
        });
        SyncSignal.markDirty();
        return rental.getLocalId();
    }

    /**
     * Assign a serialized unit to an existing order line and mark it prepared immediately.
     * The unit must not already be assigned to another active line of the same order.
     */
    public void assignSerializedUnitAndPrepare(Long orderLocalId, Long lineLocalId, Long productUnitLocalId) {
        // The unit id is required up front; the order and line ids are checked by findByLocalId
        // and requireLine inside the transaction.
        Objects.requireNonNull(productUnitLocalId);

        tx.inTxVoid(() -> {
            OrderLocal order = findByLocalId(orderLocalId);
            requireEditable(order);

            OrderLineLocal line = requireLine(lineLocalId, orderLocalId);
            ProductLocal product = requireProduct(line.getProductLocalId());
            // Serialized status is taken from the product rather than the line, and the line must
            // need exactly one unit and have none assigned yet.
            if (!product.isSerialized()) {
                throw new IllegalStateException("Only serialized products require unit assignment");
            }
            if (line.getRequiredQuantity() != 1) {
                throw new IllegalStateException("Serialized order line must require exactly one unit");
            }
            if (line.getProductUnitLocalId() != null) {
                throw new IllegalStateException("Serialized unit already assigned");
            }

            ProductUnitLocal unit = unitRepo.findByLocalId(productUnitLocalId);
            if (unit == null) {
                throw new IllegalStateException("Product unit not found");
            }
            // The unit must belong to the line's product.
            if (!Objects.equals(unit.getProductLocalId(), line.getProductLocalId())) {
                throw new IllegalStateException("Unit does not belong to product");
            }

            // Another active line of the same order holding this unit blocks assignment; a match
            // on this very line is allowed.
            OrderLineLocal existing = lineRepo.findActiveByOrderAndUnit(order.getLocalIdValue(), productUnitLocalId);
            if (existing != null && !Objects.equals(existing.getLocalId(), line.getLocalId())) {
                throw new IllegalStateException("This serialized unit is already assigned in the same order");
            }

            line.setProductUnitLocalId(productUnitLocalId);
            line.setProductUnitServerId(unit.getServerId());
            line.setUpdatedAt(now());
            line.markDirty();

            // prepareSome runs before the reservation, but the line is saved only after
            // reserveUnitForPreparedOrder succeeds, so a unit that is not AVAILABLE throws before
            // the line is written.
            line.prepareSome(1);
            reserveUnitForPreparedOrder(unit);
            lineRepo.update(line);

            // Runs after lineRepo.update so the newly prepared line counts toward
            // READY_FOR_PICKUP.
            refreshOrderStatusAfterPreparation(order);
        });
        SyncSignal.markDirty();
    }

    /**
     * Shared by reserve and release. It calls markSynced on the unit, unlike the line and order
     * edits in this class, which call markDirty.
     */
    private void applyOrderOwnedUnitStatus(ProductUnitLocal unit, ProductUnitStatus status) {
        unit.setStatus(status);
        unit.setUpdatedAt(now());
        unit.markSynced();
        unitRepo.update(unit);
    }

    // ─── Deprecated draft-edit commands ─────────────────────────────────────

    @Deprecated
    public void updatePooledRequiredQuantity(Long orderLocalId, Long lineLocalId, int newRequiredQuantity) {
        // The pooled-only check stops serialized lines, whose quantity stays 1. Range checks on
        // the new value are left to updateRequiredQuantity. The refresh can move the order, e.g.
        // lowering the requirement to the prepared amount can make it READY_FOR_PICKUP.
        tx.inTxVoid(() -> {
            OrderLocal order = findByLocalId(orderLocalId);
            requireEditable(order);
            OrderLineLocal line = requireLine(lineLocalId, orderLocalId);
            if (line.isSerialized()) {
                throw new IllegalStateException("Cannot change required quantity of serialized line");
            }
            line.updateRequiredQuantity(newRequiredQuantity);
            lineRepo.update(line);
            refreshOrderStatusAfterPreparation(order);
        });
        SyncSignal.markDirty();
    }

    @Deprecated
    public void removeLine(Long orderLocalId, Long lineLocalId) {
        // Lines with any prepared quantity must be unprepared first, so only unprepared lines are
        // removed.
        tx.inTxVoid(() -> {
            OrderLocal order = findByLocalId(orderLocalId);
            requireEditable(order);
            OrderLineLocal line = requireLine(lineLocalId, orderLocalId);

            if (line.getPreparedQuantity() > 0) {
                throw new IllegalStateException("Cannot remove line with prepared work; unprepare first");
            }

            // An assigned but unprepared serialized line may still point to a RESERVED unit; it is
            // set back to AVAILABLE before the line goes.
            if (line.isSerialized() && line.getProductUnitLocalId() != null) {
                ProductUnitLocal unit = unitRepo.findByLocalId(line.getProductUnitLocalId());
                if (unit != null) {
                    releaseReservedUnit(unit);
                }
            }

            // Same split as cancelOrder: unsynced lines are deleted outright, synced ones are
            // marked deleted, and here also marked dirty.
            if (line.getServerId() == null) {
                lineRepo.deleteHard(line.getLocalId());
            } else {
                line.markDeleted();
                line.markDirty();
                line.setUpdatedAt(now());
                lineRepo.update(line);
            }
            refreshOrderStatusAfterPreparation(order);
        });
        SyncSignal.markDirty();
    }

    @Deprecated
    public OrderLocal createDraftOrder(Long customerLocalId,
                                       String title,
                                       String externalReference,
                                       OffsetDateTime expectedPickupAt,
                                       String notes) {
        // Unlike the other commands this uses tx.inTx to return the inserted order, and it does
        // not call SyncSignal.markDirty.
        return tx.inTx(() -> {
            OrderLocal order = OrderLocal.newLocal(
                    locationId.value(),
                    currentUserId(),
                    customerLocalId,
                    title,
                    externalReference,
                    expectedPickupAt,
                    notes);
            ensureClientRef(order);
            order.markDirty();
            order.setUpdatedAt(now());
            return orderRepo.insert(order);
        });
    }

    @Deprecated
    public void openOrder(OrderLocal order) {
        // Works on the passed object without reloading it, so the DRAFT check uses whatever state
        // the caller holds.
        Objects.requireNonNull(order);
        tx.inTxVoid(() -> {
            if (!order.isDraft()) {
                throw new IllegalStateException("Only DRAFT orders can be opened");
            }
            order.markOpen();
            orderRepo.update(order);
        });
        SyncSignal.markDirty();
    }

    @Deprecated
    public void markReadyForPickup(Long orderLocalId) {
        // Explicit form of the READY_FOR_PICKUP rule in refreshOrderStatusAfterPreparation, except
        // that an order with no active lines throws here instead of becoming OPEN.
        tx.inTxVoid(() -> {
            OrderLocal order = findByLocalId(orderLocalId);
            requireEditable(order);

            List<OrderLineLocal> activeLines = lineRepo.findByOrderLocalId(orderLocalId)
                    .stream()
                    .filter(line -> !line.isDeleted())
                    .toList();

            if (activeLines.isEmpty()) {
                throw new IllegalStateException("Cannot mark ready; order has no active lines");
            }
            boolean allPrepared = activeLines.stream().allMatch(OrderLineLocal::isPrepared);
            if (!allPrepared) {
                throw new IllegalStateException("Cannot mark ready; not all lines are fully prepared");
            }

            order.markReadyForPickup();
            orderRepo.update(order);
        });
        SyncSignal.markDirty();
    }

    @Deprecated
    public void updateHeader(OrderLocal order,
                             Long customerLocalId,
                             String title,
                             String externalReference,
                             OffsetDateTime expectedPickupAt,
                             String notes) {
        // Works on the passed instance and overwrites all five header fields with the arguments,
        // so passing null clears a field.
        Objects.requireNonNull(order);
        tx.inTxVoid(() -> {
            if (order.isTerminal()) {
                throw new IllegalStateException("Cannot edit terminal order");
            }
            order.setCustomerLocalId(customerLocalId);
            order.setTitle(title);
            order.setExternalReference(externalReference);
            order.setExpectedPickupAt(expectedPickupAt);
            order.setNotes(notes);
            order.setUpdatedAt(now());
            orderRepo.update(order);
        });
        SyncSignal.markDirty();
    }

    @Deprecated
    public void addPooledLine(OrderLocal order, Long productLocalId, int requiredQuantity, String notes) {
        Objects.requireNonNull(order);
        Objects.requireNonNull(productLocalId);
        // Checked before the transaction; the product must exist and be pooled.
        if (requiredQuantity < 1) {
            throw new IllegalArgumentException("requiredQuantity must be >= 1");
        }

        tx.inTxVoid(() -> {
            requireEditable(order);

            ProductLocal product = requireProduct(productLocalId);
            if (product.isSerialized()) {
                throw new IllegalArgumentException("Serialized product requires unit selection");
            }

            // The new line has no unit and the given required quantity.
            OrderLineLocal line = OrderLineLocal.newLocal(
                    order.getLocalIdValue(),
                    productLocalId,
                    null,
                    requiredQuantity,
                    notes);
            ensureClientRef(line);
            line.setProductServerId(product.getServerId());
            line.setUpdatedAt(now());
            line.markDirty();
            lineRepo.insert(line);

            // Status handling depends on the current status. A status other than OPEN or DRAFT is
            // recomputed, e.g. a READY_FOR_PICKUP order gaining an unprepared line drops to
            // IN_PREPARATION when other lines have prepared quantity. DRAFT is opened by markOpen,
            // and OPEN only gets a new timestamp.
            if (!OrderStatus.OPEN.name().equals(order.getStatus())
                    && !OrderStatus.DRAFT.name().equals(order.getStatus())) {
                order.setUpdatedAt(now());
                order.markDirty();
                refreshOrderStatusAfterPreparation(order);
            } else if (OrderStatus.DRAFT.name().equals(order.getStatus())) {
                order.markOpen();
            } else {
                order.setUpdatedAt(now());
            }

            // Saves the order once more; in the recompute branch the refresh has already saved it
            // once.
            orderRepo.update(order);
        });
        SyncSignal.markDirty();
    }

    @Deprecated
    public void addSerializedLine(OrderLocal order, Long productLocalId, Long productUnitLocalId, String notes) {
        Objects.requireNonNull(order);
        Objects.requireNonNull(productLocalId);
        Objects.requireNonNull(productUnitLocalId);

        tx.inTxVoid(() -> {
            requireEditable(order);

            ProductLocal product = requireProduct(productLocalId);
            if (!product.isSerialized()) {
                throw new IllegalArgumentException("Pooled product must not use serialized line flow");
            }

            ProductUnitLocal unit = unitRepo.findByLocalId(productUnitLocalId);
            if (unit == null) {
                throw new IllegalStateException("Product unit not found");
            }
            if (!Objects.equals(unit.getProductLocalId(), productLocalId)) {
                throw new IllegalStateException("Unit does not belong to product");
            }

            // Any active line of this order already holding the unit blocks the new line.
            OrderLineLocal existing = lineRepo.findActiveByOrderAndUnit(order.getLocalIdValue(), productUnitLocalId);
            if (existing != null) {
                throw new IllegalStateException("This serialized unit is already assigned in the same order");
            }

            OrderLineLocal line = OrderLineLocal.newLocal(
                    order.getLocalIdValue(),
                    productLocalId,
                    productUnitLocalId,
                    1,
                    notes);
            ensureClientRef(line);
            line.setProductServerId(product.getServerId());
            line.setProductUnitServerId(unit.getServerId());
            line.setUpdatedAt(now());
            line.markDirty();
            lineRepo.insert(line);

            // A DRAFT order is opened; any other non-terminal status is marked dirty and
            // recomputed, so an order that was READY_FOR_PICKUP leaves that status because the new
            // line is unprepared.
            if (OrderStatus.DRAFT.name().equals(order.getStatus())) {
                order.markOpen();
            } else {
                order.markDirty();
                order.setUpdatedAt(now());
                refreshOrderStatusAfterPreparation(order);
            }
            orderRepo.update(order);
        });
        SyncSignal.markDirty();
    }

    @Deprecated
    public void validateReadyForRentalConversion(Long orderLocalId) {
        // Same order-level checks as the start of convertToRental, run in a transaction without
        // changing data; the per-line checks on quantities and unit ids are not repeated.
        tx.inTxVoid(() -> {
            OrderLocal order = findByLocalId(orderLocalId);
            if (!OrderStatus.READY_FOR_PICKUP.name().equals(order.getStatus())) {
                throw new IllegalStateException("Order must be READY_FOR_PICKUP before conversion");
            }
            if (order.getCustomerLocalId() == null) {
                throw new IllegalStateException("Order must have a customer before conversion");
            }

            List<OrderLineLocal> lines = lineRepo.findByOrderLocalId(orderLocalId).stream()
                    .filter(line -> !line.isDeleted())
                    .toList();
            if (lines.isEmpty()) {
                throw new IllegalStateException("Order has no lines");
            }
            boolean allPrepared = lines.stream()
                    .allMatch(OrderLineLocal::isPrepared);
            if (!allPrepared) {
                throw new IllegalStateException("Not all order lines are prepared");
            }
        });
    }

    @Deprecated
    public void markConverted(Long orderLocalId) {
        // Only a READY_FOR_PICKUP order can become CONVERTED; this sets the status without
        // creating a rental.
        tx.inTxVoid(() -> {
            OrderLocal order = findByLocalId(orderLocalId);
            if (!OrderStatus.READY_FOR_PICKUP.name().equals(order.getStatus())) {
                throw new IllegalStateException("Only READY_FOR_PICKUP order can become CONVERTED");
            }
            order.markConverted();
            orderRepo.update(order);
        });
        SyncSignal.markDirty();
    }
}
