/*
 * Holds one immutable order line: a required count, a prepared count and, optionally, one bound
 * product unit, with a status that must always agree with those counts. Every change method checks
 * its own preconditions and then builds a fresh instance through ofFull, so the constructor's
 * checks run again on each result. Each such copy carries over the id, clientRef, productId,
 * createdAt and version, and sets updatedAt to the current time. ofCreate starts a line at PENDING
 * with nothing prepared and version 0.
 */
package at.ralrimex.domain.orders.models;

import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.orders.enums.OrderLineStatus;

import java.time.OffsetDateTime;
import java.util.Objects;

/**
 * Domain model for Order Line
 * Pure domain object without JPA dependencies
 */
public final class OrderLine {

    /**
     * Null for lines built by ofCreate; every change method copies this value across as it is.
     */
    private final Long id;
    private final ClientEntityRef clientRef;
    private final Long productId;
    private final Long productUnitId;
    /**
     * Always at least 1. A line with a productUnitId is fixed at exactly 1.
     */
    private final int requiredQuantity;
    private final int preparedQuantity;
    private final OrderLineStatus status;
    private final String notes;
    private final OffsetDateTime createdAt;
    private final OffsetDateTime updatedAt;
    /**
     * Required non-null, yet no method here changes it: every copy reuses the current value.
     */
    private final Integer version;

    /**
     * Null checks come first, then the quantity ranges, then the serialized-unit rules. The status
     * cross-check runs last because it reads the fields assigned above.
     */
    private OrderLine(Long id, ClientEntityRef clientRef, Long productId, Long productUnitId,
                      int requiredQuantity, int preparedQuantity, OrderLineStatus status, String notes,
                      OffsetDateTime createdAt, OffsetDateTime updatedAt, Integer version) {
        this.id = id;
        this.clientRef = Objects.requireNonNull(clientRef, "clientRef must not be null");
        this.productId = Objects.requireNonNull(productId, "productId must not be null");
        this.productUnitId = productUnitId;

        if (requiredQuantity < 1) throw new IllegalArgumentException("requiredQuantity must be >= 1");
        if (preparedQuantity < 0) throw new IllegalArgumentException("preparedQuantity must be >= 0");
        if (preparedQuantity > requiredQuantity)
            throw new IllegalArgumentException("preparedQuantity must be <= requiredQuantity");
        // A non-null productUnitId makes the line serialized. For example, unit 7 with
        // requiredQuantity 2 is rejected here.
        if (productUnitId != null && requiredQuantity != 1)
            throw new IllegalArgumentException("Serialized order line must have requiredQuantity = 1");
        // With requiredQuantity held at 1, this leaves only 0 or 1 as legal prepared counts for a
        // serialized line.
        if (productUnitId != null && preparedQuantity != 0 && preparedQuantity != 1)
            throw new IllegalArgumentException("Serialized order line preparedQuantity must be 0 or 1");

        this.requiredQuantity = requiredQuantity;
        this.preparedQuantity = preparedQuantity;
        this.status = Objects.requireNonNull(status, "status must not be null");
        this.notes = notes;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.version = Objects.requireNonNull(version, "version must not be null");

        // Rejects any status that contradicts the counts just stored.
        validateStatusConsistency();
    }

    /**
     * Maps each status to the prepared counts it allows. With requiredQuantity 3, a prepared count
     * of 2 is only valid as PARTIALLY_PREPARED, and 3 only as PREPARED.
     */
    private void validateStatusConsistency() {
        if (status == OrderLineStatus.PENDING && preparedQuantity != 0)
            throw new IllegalArgumentException("PENDING line must have preparedQuantity = 0");
        if (status == OrderLineStatus.PARTIALLY_PREPARED && (preparedQuantity <= 0 || preparedQuantity >= requiredQuantity))
            throw new IllegalArgumentException("PARTIALLY_PREPARED requires 0 < preparedQuantity < requiredQuantity");
        if (status == OrderLineStatus.PREPARED && preparedQuantity != requiredQuantity)
            throw new IllegalArgumentException("PREPARED line must have preparedQuantity = requiredQuantity");
        if (status == OrderLineStatus.CANCELLED && preparedQuantity != 0)
            throw new IllegalArgumentException("CANCELLED line must have preparedQuantity = 0");
    }

    /**
     * Factory method for creating new order line (during order creation)
     */
    public static OrderLine ofCreate(
            ClientEntityRef clientRef, Long productId, Long productUnitId,
            int requiredQuantity, String notes) {
        // Null id and timestamps plus version 0 mark the line as not yet persisted.
        return ofFull(null, clientRef, productId, productUnitId, requiredQuantity, 0, OrderLineStatus.PENDING, notes, null, null, 0);
    }

    /**
     * Factory method for full construction
     */
    public static OrderLine ofFull(
            Long id, ClientEntityRef clientRef, Long productId, Long productUnitId,
            int requiredQuantity, int preparedQuantity, OrderLineStatus status, String notes,
            OffsetDateTime createdAt, OffsetDateTime updatedAt, Integer version) {
        // Every construction path, including the internal copies, passes through here.
        return new OrderLine(id, clientRef, productId, productUnitId, requiredQuantity, preparedQuantity, status, notes, createdAt, updatedAt, version);
    }

    // business rules
    public boolean isSerialized() { return productUnitId != null; }
    public boolean isPooled() { return productUnitId == null; }
    /**
     * For example, 5 required and 2 prepared leaves 3.
     */
    public int quantityRemaining() { return requiredQuantity - preparedQuantity; }
    /**
     * Judged from the counts, not the status field, though the constructor keeps the two in
     * agreement.
     */
    public boolean isPrepared() { return preparedQuantity == requiredQuantity; }
    /**
     * PARTIALLY_PREPARED and PENDING are the non-terminal states.
     */
    public boolean isTerminal() {
        return status == OrderLineStatus.PREPARED || status == OrderLineStatus.CANCELLED;
    }

    // prepare/unprepare, updates, assign unit, cancel...
    public OrderLine prepareQuantity(int qty) {
        // A PREPARED line is not rejected by status; it fails the remaining-quantity check
        // instead, because its remaining quantity is 0.
        if (status == OrderLineStatus.CANCELLED) throw new IllegalStateException("Cannot prepare a CANCELLED line");
        if (qty < 1) throw new IllegalArgumentException("qty must be >= 1");
        if (qty > quantityRemaining()) throw new IllegalArgumentException("qty must be <= remaining quantity");
        if (isSerialized() && qty != 1) throw new IllegalArgumentException("Serialized line can only prepare qty = 1");

        int newPrepared = preparedQuantity + qty;
        // For example, with 5 required and 2 prepared, qty 3 gives 5 and PREPARED, while qty 1
        // gives 3 and PARTIALLY_PREPARED.
        OrderLineStatus newStatus = (newPrepared == requiredQuantity) ? OrderLineStatus.PREPARED : OrderLineStatus.PARTIALLY_PREPARED;
        return copyWith(newPrepared, newStatus, notes);
    }

    /**
     * Also works on a PREPARED line, moving it back to a partial or pending state.
     */
    public OrderLine unprepareQuantity(int qty) {
        if (status == OrderLineStatus.CANCELLED) throw new IllegalStateException("Cannot unprepare a CANCELLED line");
        if (qty < 1) throw new IllegalArgumentException("qty must be >= 1");
        if (qty > preparedQuantity) throw new IllegalArgumentException("qty must be <= preparedQuantity");
        if (isSerialized() && qty != 1) throw new IllegalArgumentException("Serialized line can only unprepare qty = 1");

        int newPrepared = preparedQuantity - qty;
        // For example, with 5 required and 5 prepared, qty 2 gives 3 and PARTIALLY_PREPARED, while
        // qty 5 gives 0 and PENDING.
        OrderLineStatus newStatus = (newPrepared == 0) ? OrderLineStatus.PENDING : OrderLineStatus.PARTIALLY_PREPARED;
        return copyWith(newPrepared, newStatus, notes);
    }

    /**
     * Builds the result through ofFull directly, because copyWith keeps the current
     * requiredQuantity.
     */
    public OrderLine updateRequiredQuantity(int newRequiredQuantity) {
        if (status == OrderLineStatus.CANCELLED) throw new IllegalStateException("Cannot edit a CANCELLED line");
        if (isSerialized()) throw new IllegalStateException("Cannot change requiredQuantity of serialized line");
        if (newRequiredQuantity < 1) throw new IllegalArgumentException("newRequiredQuantity must be >= 1");
        if (newRequiredQuantity < preparedQuantity) throw new IllegalArgumentException("newRequiredQuantity must be >= preparedQuantity");

        // Status is rederived from the unchanged prepared count. With 2 prepared, a new required
        // value of 2 gives PREPARED and a value of 4 gives PARTIALLY_PREPARED.
        OrderLineStatus newStatus;
        if (preparedQuantity == 0) newStatus = OrderLineStatus.PENDING;
        else if (preparedQuantity == newRequiredQuantity) newStatus = OrderLineStatus.PREPARED;
        else newStatus = OrderLineStatus.PARTIALLY_PREPARED;

        return OrderLine.ofFull(this.id, this.clientRef, this.productId, this.productUnitId,
                newRequiredQuantity, this.preparedQuantity, newStatus, this.notes, this.createdAt, OffsetDateTime.now(), this.version);
    }

    /**
     * Binds a pooled line to one product unit, turning it into a serialized line.
     */
    public OrderLine assignProductUnit(Long newProductUnitId) {
        if (status == OrderLineStatus.CANCELLED) throw new IllegalStateException("Cannot assign unit to a CANCELLED line");
        Objects.requireNonNull(newProductUnitId, "newProductUnitId");
        if (productUnitId != null) {
            // Assigning the same unit again is a no-op and returns this same instance without
            // touching updatedAt.
            if (Objects.equals(productUnitId, newProductUnitId)) return this;
            throw new IllegalStateException("Order line already bound to a different product unit");
        }
        // The constructor would reject this as well, but checking here raises an
        // IllegalStateException instead of an IllegalArgumentException.
        if (requiredQuantity != 1) throw new IllegalStateException("Only single-quantity serialized line may assign a product unit");
        if (preparedQuantity > 1) throw new IllegalStateException("Serialized line cannot have preparedQuantity > 1");

        // Status and counts stay the same; only the unit reference and updatedAt change.
        return OrderLine.ofFull(this.id, this.clientRef, this.productId, newProductUnitId,
                this.requiredQuantity, this.preparedQuantity, this.status, this.notes, this.createdAt, OffsetDateTime.now(), this.version);
    }

    public OrderLine updateNotes(String newNotes) {
        if (status == OrderLineStatus.CANCELLED) throw new IllegalStateException("Cannot edit a CANCELLED line");
        return copyWith(preparedQuantity, status, newNotes);
    }

    /**
     * There is no status check, so a line that is already CANCELLED passes, since its prepared
     * count is 0. A PARTIALLY_PREPARED or PREPARED line always fails here.
     */
    public OrderLine cancel() {
        if (preparedQuantity > 0) throw new IllegalStateException("Cannot cancel line that already has prepared quantity");
        return copyWith(0, OrderLineStatus.CANCELLED, notes);
    }

    /**
     * Keeps requiredQuantity and productUnitId as they are. Only the prepared count, status, notes
     * and updatedAt can differ in the result.
     */
    private OrderLine copyWith(int preparedQuantity, OrderLineStatus status, String notes) {
        return OrderLine.ofFull(this.id, this.clientRef, this.productId, this.productUnitId,
                this.requiredQuantity, preparedQuantity, status, notes, this.createdAt, OffsetDateTime.now(), this.version);
    }

    public Long getId() { return id; }
    public ClientEntityRef getClientRef() { return clientRef; }
    public Long getProductId() { return productId; }
    public Long getProductUnitId() { return productUnitId; }
    public int getRequiredQuantity() { return requiredQuantity; }
    public int getPreparedQuantity() { return preparedQuantity; }
    public OrderLineStatus getStatus() { return status; }
    public String getNotes() { return notes; }
    public OffsetDateTime getCreatedAt() { return createdAt; }
    public OffsetDateTime getUpdatedAt() { return updatedAt; }
    public Integer getVersion() { return version; }
}
