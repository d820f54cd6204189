/*
 * Models one line of a rental as an immutable value whose state changes each return a new
 * instance. Every transition goes through copyWith, which keeps id, clientRef, product, unit,
 * updatedAt, notes and version and replaces only the quantities, status, due date and return time.
 * Because copyWith calls the private constructor, the invariants are checked again on every copy,
 * and a transition that would break them throws there. updateQuantity, extendDueDate and
 * returnSome need an ACTIVE line; cancel and markLost only need nothing to have been returned yet.
 */
package at.ralrimex.domain.rentals.models;

import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.rentals.enums.RentalLineStatus;

import java.time.OffsetDateTime;
import java.util.Objects;

/**
 * Domain model for Rental Line
 * Pure domain object without JPA dependencies
 */
public final class RentalLine {

    /**
     * Not validated and may be null, unlike clientRef, productId and status.
     */
    private final Long id;
    private final ClientEntityRef clientRef;
    private final Long productId;
    /**
     * When set, the line is serialized and the constructor fixes quantity at exactly 1.
     */
    private final Long productUnitId;
    private final int quantity;
    /**
     * Always between 0 and quantity; the constructor rejects anything else.
     */
    private final int quantityReturned;
    private final RentalLineStatus status;
    private final OffsetDateTime lineDueDate;
    private final OffsetDateTime returnedAt;
    private final OffsetDateTime updatedAt;
    private final String notes;
    private final int version;

    private RentalLine(Long id, ClientEntityRef clientRef, Long productId, Long productUnitId,
                       int quantity, int quantityReturned, RentalLineStatus status,
                       OffsetDateTime lineDueDate, OffsetDateTime returnedAt, OffsetDateTime updatedAt,
                       String notes, int version) {
        this.id = id;
        this.clientRef = Objects.requireNonNull(clientRef, "clientRef must not be null");
        this.productId = Objects.requireNonNull(productId, "productId must not be null");
        this.productUnitId = productUnitId;

        // These checks also run for every copy, e.g. updateQuantity(2) on a serialized line throws
        // here.
        if (quantity < 1) throw new IllegalArgumentException("quantity must be >= 1");
        if (productUnitId != null && quantity != 1)
            throw new IllegalArgumentException("Serialized rental line must have quantity = 1");
        if (quantityReturned < 0 || quantityReturned > quantity)
            throw new IllegalArgumentException("quantityReturned must be between 0 and quantity");

        this.quantity = quantity;
        this.quantityReturned = quantityReturned;
        this.status = Objects.requireNonNull(status, "status must not be null");
        this.lineDueDate = lineDueDate;
        this.returnedAt = returnedAt;
        this.updatedAt = updatedAt;
        this.notes = notes;
        this.version = version;
    }

    /**
     * Factory method for full construction
     */
    public static RentalLine ofFull(
            Long id, ClientEntityRef clientRef, Long productId, Long productUnitId,
            int quantity, int quantityReturned, RentalLineStatus status,
            OffsetDateTime lineDueDate, OffsetDateTime returnedAt, OffsetDateTime updatedAt,
            String notes, int version) {
        return new RentalLine(id, clientRef, productId, productUnitId, quantity, quantityReturned, status,
                lineDueDate, returnedAt, updatedAt, notes, version);
    }

    /**
     * Example: quantity 3 with 2 returned; updateQuantity(2) equals quantityReturned, so the line
     * becomes RETURNED. With 0 returned, updateQuantity(0) takes that branch too but fails in the
     * constructor because quantity must be at least 1.
     */
    public RentalLine updateQuantity(int newQuantity) {
        requireActive();
        if (newQuantity < quantityReturned)
            throw new IllegalArgumentException("quantity must be >= quantityReturned");
        // The full-return branch stamps returnedAt with OffsetDateTime.now() in the system offset,
        // while returnSome uses the caller's time.
        return newQuantity == quantityReturned
                ? copyWith(newQuantity, quantityReturned, RentalLineStatus.RETURNED, lineDueDate, OffsetDateTime.now())
                : copyWith(newQuantity, quantityReturned, status, lineDueDate, returnedAt);
    }

    public RentalLine extendDueDate(OffsetDateTime newLineDueDate) {
        requireActive();
        Objects.requireNonNull(newLineDueDate, "newLineDueDate");
        return copyWith(quantity, quantityReturned, status, newLineDueDate, returnedAt);
    }

    /**
     * Returns part of the outstanding quantity; a full return makes the line RETURNED.
     */
    public RentalLine returnSome(int qty, OffsetDateTime at) {
        // Example: quantity 5 with 2 returned leaves 3 outstanding. returnSome(1, t) makes 3
        // returned and stays ACTIVE, keeping the old returnedAt. returnSome(3, t) makes 5
        // returned, so the status becomes RETURNED with returnedAt t. returnSome(4, t) throws.
        requireActive();
        if (qty < 1) throw new IllegalArgumentException("Return quantity must be >= 1");
        Objects.requireNonNull(at, "at must not be null");
        if (qty > quantity - quantityReturned) throw new IllegalArgumentException("Return exceeds outstanding quantity");

        int returned = quantityReturned + qty;
        // The check above means returned can never exceed quantity, so only equality takes the
        // RETURNED branch.
        return returned >= quantity
                ? copyWith(quantity, quantity, RentalLineStatus.RETURNED, lineDueDate, at)
                : copyWith(quantity, returned, RentalLineStatus.ACTIVE, lineDueDate, returnedAt);
    }

    /**
     * There is no status check here, only the check that nothing has been returned yet.
     */
    public RentalLine cancel() {
        if (quantityReturned > 0) throw new IllegalStateException("Cannot cancel partially returned line");
        return copyWith(quantity, quantityReturned, RentalLineStatus.CANCELLED, lineDueDate, returnedAt);
    }

    public RentalLine markLost() {
        if (quantityReturned > 0) throw new IllegalStateException("Cannot mark LOST after partial return");
        return copyWith(quantity, quantityReturned, RentalLineStatus.LOST, lineDueDate, returnedAt);
    }

    private void requireActive() {
        if (status != RentalLineStatus.ACTIVE)
            throw new IllegalStateException("RentalLine is not ACTIVE (status=" + status + ")");
    }

    /**
     * Routing through the constructor re-validates every invariant. updatedAt and version are
     * passed through unchanged.
     */
    private RentalLine copyWith(int quantity, int quantityReturned, RentalLineStatus status,
                                OffsetDateTime lineDueDate, OffsetDateTime returnedAt) {
        return new RentalLine(id, clientRef, productId, productUnitId, quantity, quantityReturned, status,
                lineDueDate, returnedAt, updatedAt, notes, version);
    }

    public ClientEntityRef getClientRef() { return clientRef; }
    public Long getProductId() { return productId; }
    public Long getProductUnitId() { return productUnitId; }
    public int getQuantityReturned() { return quantityReturned; }
    public RentalLineStatus getStatus() { return status; }
    public OffsetDateTime getLineDueDate() { return lineDueDate; }
}
