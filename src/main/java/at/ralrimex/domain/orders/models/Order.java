/*
 * Models an order as an immutable aggregate of header fields and order lines; each command returns
 * a new Order and leaves this one unchanged. Commands that change lines copy the list and replace
 * or add one line. They then recompute the order status through deriveStatusAfterLineChange, so
 * status follows preparation progress, while header and assignment commands keep the current
 * status. Every instance passes through the private constructor via ofCreate, ofFull or copyWith.
 * That constructor checks required fields and the device-or-location rule, and makes an
 * unmodifiable copy of the lines. Once an order is CONVERTED or CANCELLED, every command throws
 * IllegalStateException.
 */
package at.ralrimex.domain.orders.models;

import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.identity.LocationId;
import at.ralrimex.domain.orders.enums.OrderLineStatus;
import at.ralrimex.domain.orders.enums.OrderStatus;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Domain model for managing an Order (aggregate root).
 * Pure Domain model with no Spring or Lombok dependencies.
 */
public final class Order {

    /**
     * Null for an order built by ofCreate; set when the order is rebuilt through ofFull.
     */
    private final Long id;
    private final ClientEntityRef clientRef;

    /** IMPORTANT: keep LocationId, never unwrap to long. */
    private final LocationId locationId;

    private final Long customerId;      // nullable
    private final Long createdBy;       // not null

    private final String title;
    private final String externalReference;
    private final OffsetDateTime expectedPickupAt;

    private final OrderStatus status;
    private final String notes;

    /**
     * createdAt may be null for a new order. updatedAt is required, and every copyWith resets it
     * to the current time.
     */
    private final OffsetDateTime createdAt;
    private final OffsetDateTime updatedAt;
    /**
     * Commands carry this value over unchanged; only ofFull can set a different one.
     */
    private final int version;

    /**
     * At most one of these may be set (assigned device or assigned location).
     */
    private final Long assignedDeviceId;    // nullable
    private final Long assignedLocationId;  // nullable

    /**
     * Unmodifiable copy made in the constructor. Commands copy it into an ArrayList before
     * replacing or adding lines.
     */
    private final List<OrderLine> lines;

    private Order(
            Long id,
            ClientEntityRef clientRef,
            LocationId locationId,
            Long customerId,
            Long createdBy,
            String title,
            String externalReference,
            OffsetDateTime expectedPickupAt,
            OrderStatus status,
            String notes,
            OffsetDateTime createdAt,
            OffsetDateTime updatedAt,
            int version,
            Long assignedDeviceId,
            Long assignedLocationId,
            List<OrderLine> lines
    ) {
        // Runs before any field is assigned, so an order assigned to both a device and a location
        // is never built.
        validateAssignment(assignedDeviceId, assignedLocationId);
        this.id = id;
        // Each required field fails with a NullPointerException that carries the field's name.
        this.clientRef = Objects.requireNonNull(clientRef, "clientRef");
        this.locationId = Objects.requireNonNull(locationId, "locationId");
        this.customerId = customerId;

        this.createdBy = Objects.requireNonNull(createdBy, "createdBy");
        this.title = title;
        this.externalReference = externalReference;

        this.expectedPickupAt = expectedPickupAt;

        this.status = Objects.requireNonNull(status, "status");
        this.notes = notes;

        this.createdAt = createdAt;
        // updatedAt is required but createdAt is not, which fits ofCreate leaving createdAt null
        // while stamping updatedAt.
        this.updatedAt = Objects.requireNonNull(updatedAt, "updatedAt");
        this.version = version;

        this.assignedDeviceId = assignedDeviceId;
        this.assignedLocationId = assignedLocationId;

        // List.copyOf rejects null elements and cuts the link to the caller's list, so later
        // changes to that list do not reach the order.
        this.lines = List.copyOf(Objects.requireNonNull(lines, "lines"));
    }

    /**
     * New orders start as OPEN, not DRAFT, with null id and createdAt, version 0 and the current
     * time as updatedAt.
     */
    public static Order ofCreate(
            ClientEntityRef clientRef,
            LocationId locationId,
            Long customerId,
            Long createdBy,
            String title,
            String externalReference,
            OffsetDateTime expectedPickupAt,
            String notes,
            Long assignedDeviceId,
            Long assignedLocationId,
            List<OrderLine> lines
    ) {
        return new Order(
                null,
                clientRef,
                locationId,
                customerId,
                createdBy,
                title,
                externalReference,
                expectedPickupAt,
                OrderStatus.OPEN,
                notes,
                null, // createdAt not set yet
                OffsetDateTime.now(),
                0, // version for new entity
                assignedDeviceId,
                assignedLocationId,
                lines
        );
    }

    /**
     * Rebuilds an order from every field as given, both for loading and through copyWith. No
     * transition rules run here beyond the constructor's checks.
     */
    public static Order ofFull(
            Long id,
            ClientEntityRef clientRef,
            LocationId locationId,
            Long customerId,
            Long createdBy,
            String title,
            String externalReference,
            OffsetDateTime expectedPickupAt,
            OrderStatus status,
            String notes,
            OffsetDateTime createdAt,
            OffsetDateTime updatedAt,
            int version,
            Long assignedDeviceId,
            Long assignedLocationId,
            List<OrderLine> lines
    ) {
        return new Order(
                id,
                clientRef,
                locationId,
                customerId,
                createdBy,
                title,
                externalReference,
                expectedPickupAt,
                status,
                notes,
                createdAt,
                updatedAt,
                version,
                assignedDeviceId,
                assignedLocationId,
                lines
        );
    }

    // === Derived preparation helpers ===
    public boolean hasLines() {
        // Counts cancelled lines too, so an order whose lines are all cancelled still has lines.
        return !lines.isEmpty();
    }

    public boolean allLinesPrepared() {
        // Cancelled lines are ignored, and an order with no active lines counts as not prepared.
        // An all-cancelled order therefore cannot pass markReadyForPickup or canConvertToRental.
        List<OrderLine> activeLines = lines.stream()
                .filter(l -> l.getStatus() != OrderLineStatus.CANCELLED)
                .toList();
        return !activeLines.isEmpty()
                && activeLines.stream().allMatch(l -> l.getStatus() == OrderLineStatus.PREPARED);
    }

    public boolean hasAnyPreparedWork() {
        // True when any non-cancelled line has a prepared quantity above zero; cancel uses this to
        // refuse.
        return lines.stream()
                .filter(l -> l.getStatus() != OrderLineStatus.CANCELLED)
                .anyMatch(l -> l.getPreparedQuantity() > 0);
    }

    /**
     * Integer percentage of prepared over required across active lines. For example, lines needing
     * 3 and 5 with 2 and 1 prepared give 3 * 100 / 8 = 37, rounded down.
     */
    public int progressPercent() {
        if (lines.isEmpty()) {
            return 0;
        }
        int required = lines.stream()
                .filter(l -> l.getStatus() != OrderLineStatus.CANCELLED)
                .mapToInt(OrderLine::getRequiredQuantity).sum();
        int prepared = lines.stream()
                .filter(l -> l.getStatus() != OrderLineStatus.CANCELLED)
                .mapToInt(OrderLine::getPreparedQuantity).sum();
        // Guards the division when every line is cancelled or active lines require nothing in
        // total.
        if (required <= 0) {
            return 0;
        }
        return (prepared * 100) / required;
    }

    public boolean canConvertToRental() {
        // Status alone is not enough; the lines are checked again so a READY_FOR_PICKUP order
        // whose lines changed cannot convert.
        return status == OrderStatus.READY_FOR_PICKUP && allLinesPrepared();
    }

    // === Commands ===

    public Order updateHeader(
            Long customerId,
            String title,
            String externalReference,
            OffsetDateTime expectedPickupAt,
            String notes,
            Long assignedDeviceId,
            Long assignedLocationId
    ) {
        // Header edits are allowed in any non-terminal status, including DRAFT, and keep the
        // current status and lines.
        requireNotTerminal();
        // The constructor would reject this too; checking here fails with IllegalArgumentException
        // before any copy is built.
        validateAssignment(assignedDeviceId, assignedLocationId);

        return copyWith(
                customerId,
                title,
                externalReference,
                expectedPickupAt,
                status,
                notes,
                assignedDeviceId,
                assignedLocationId,
                lines
        );
    }

    /**
     * Locks a concrete ProductUnit to an order line.
     */
    public Order assignLineProductUnit(ClientEntityRef lineRef, Long productUnitId) {
        requireEditable();
        Objects.requireNonNull(lineRef, "lineRef");
        Objects.requireNonNull(productUnitId, "productUnitId");

        // Works on a copy so this order's lines stay untouched. indexOfLine throws
        // IllegalStateException when no line has lineRef.
        List<OrderLine> next = new ArrayList<>(this.lines);
        int idx = indexOfLine(lineRef, next);
        next.set(idx, next.get(idx).assignProductUnit(productUnitId));

        // Status is recomputed from the changed lines, as in every line command.
        return copyWith(
                customerId,
                title,
                externalReference,
                expectedPickupAt,
                deriveStatusAfterLineChange(next),
                notes,
                assignedDeviceId,
                assignedLocationId,
                next
        );
    }

    /** DRAFT -> OPEN */
    public Order open() {
        // Only DRAFT may open, so calling it on an OPEN order is an error rather than a no-op.
        if (this.status != OrderStatus.DRAFT) {
            throw new IllegalStateException("Only DRAFT order can transition to OPEN");
        }
        return copyWith(
                customerId,
                title,
                externalReference,
                expectedPickupAt,
                OrderStatus.OPEN,
                notes,
                assignedDeviceId,
                assignedLocationId,
                lines
        );
    }

    /** OPEN/IN_PREPARATION -> IN_PREPARATION */
    public Order startPreparation() {
        // Repeating it on an IN_PREPARATION order is allowed and only refreshes updatedAt.
        if (this.status != OrderStatus.OPEN && this.status != OrderStatus.IN_PREPARATION) {
            throw new IllegalStateException("Only OPEN/IN_PREPARATION order can be prepared");
        }
        return copyWith(
                customerId,
                title,
                externalReference,
                expectedPickupAt,
                OrderStatus.IN_PREPARATION,
                notes,
                assignedDeviceId,
                assignedLocationId,
                lines
        );
    }

    /** Non-terminal -> READY_FOR_PICKUP iff allLinesPrepared() */
    public Order markReadyForPickup() {
        requireNotTerminal();
        // Works from DRAFT, OPEN, IN_PREPARATION or READY_FOR_PICKUP as long as every active line
        // is PREPARED and at least one active line exists.
        if (!allLinesPrepared()) {
            throw new IllegalStateException("Cannot mark READY_FOR_PICKUP unless all lines are fully prepared");
        }
        return copyWith(
                customerId,
                title,
                externalReference,
                expectedPickupAt,
                OrderStatus.READY_FOR_PICKUP,
                notes,
                assignedDeviceId,
                assignedLocationId,
                lines
        );
    }

    /** READY_FOR_PICKUP -> CONVERTED */
    public Order markConverted() {
        // Any status other than READY_FOR_PICKUP fails here, which also covers terminal orders.
        if (!canConvertToRental()) {
            throw new IllegalStateException("Order is not ready for conversion to rental");
        }
        return copyWith(
                customerId,
                title,
                externalReference,
                expectedPickupAt,
                OrderStatus.CONVERTED,
                notes,
                assignedDeviceId,
                assignedLocationId,
                lines
        );
    }

    public Order cancel() {
        requireNotTerminal();
        // Any prepared quantity on an active line blocks cancelling, so it must be unprepared
        // first.
        if (hasAnyPreparedWork()) {
            throw new IllegalStateException("Cannot cancel order with prepared work still assigned");
        }
        List<OrderLine> next = new ArrayList<>(this.lines.size());
        // line.cancel() is called on every line, including lines that are already cancelled.
        for (OrderLine line : this.lines) {
            next.add(line.cancel());
        }

        // Set directly to CANCELLED rather than derived, since derivation would give OPEN for
        // all-cancelled lines.
        return copyWith(
                customerId,
                title,
                externalReference,
                expectedPickupAt,
                OrderStatus.CANCELLED,
                notes,
                assignedDeviceId,
                assignedLocationId,
                next
        );
    }

    public Order addLine(OrderLine newLine) {
        requireEditable();
        Objects.requireNonNull(newLine, "newLine");

        // clientRef uniqueness within order
        boolean duplicate = this.lines.stream()
                .anyMatch(l -> l.getClientRef().equals(newLine.getClientRef()));
        // Refs of cancelled lines count as well. indexOfLine returns only the first match, so a
        // second line with the same ref could never be reached.
        if (duplicate) {
            throw new IllegalArgumentException("Duplicate line clientRef: " + newLine.getClientRef().value());
        }

        List<OrderLine> next = new ArrayList<>(this.lines);
        next.add(newLine);

        // If the new line is not PREPARED, a READY_FOR_PICKUP order drops back to IN_PREPARATION
        // or OPEN here.
        return copyWith(
                customerId,
                title,
                externalReference,
                expectedPickupAt,
                deriveStatusAfterLineChange(next),
                notes,
                assignedDeviceId,
                assignedLocationId,
                next
        );
    }

    /**
     * Increases prepared quantity by qty and updates order status.
     */
    public Order prepareLine(ClientEntityRef lineRef, int qty) {
        // Limits on qty are left to the line's prepareQuantity; the order only recomputes status
        // afterwards. If that makes every active line PREPARED, the order can jump straight from
        // OPEN to READY_FOR_PICKUP.
        requireEditable();
        List<OrderLine> next = new ArrayList<>(this.lines);
        int idx = indexOfLine(lineRef, next);
        next.set(idx, next.get(idx).prepareQuantity(qty));

        return copyWith(
                customerId,
                title,
                externalReference,
                expectedPickupAt,
                deriveStatusAfterLineChange(next),
                notes,
                assignedDeviceId,
                assignedLocationId,
                next
        );
    }

    /**
     * Decreases prepared quantity by qty and updates order status.
     */
    public Order unprepareLine(ClientEntityRef lineRef, int qty) {
        // Lowering prepared quantity can move a READY_FOR_PICKUP order back to IN_PREPARATION, or
        // to OPEN once no active line has anything prepared.
        requireEditable();
        List<OrderLine> next = new ArrayList<>(this.lines);
        int idx = indexOfLine(lineRef, next);
        next.set(idx, next.get(idx).unprepareQuantity(qty));

        return copyWith(
                customerId,
                title,
                externalReference,
                expectedPickupAt,
                deriveStatusAfterLineChange(next),
                notes,
                assignedDeviceId,
                assignedLocationId,
                next
        );
    }

    /**
     * Cancelling the only unfinished line can make the order READY_FOR_PICKUP when the other
     * active lines are PREPARED. Cancelling the last active line leaves it OPEN.
     */
    public Order cancelLine(ClientEntityRef lineRef) {
        requireEditable();
        List<OrderLine> next = new ArrayList<>(this.lines);
        int idx = indexOfLine(lineRef, next);
        next.set(idx, next.get(idx).cancel());

        return copyWith(
                customerId,
                title,
                externalReference,
                expectedPickupAt,
                deriveStatusAfterLineChange(next),
                notes,
                assignedDeviceId,
                assignedLocationId,
                next
        );
    }

    /**
     * Updates one order line required quantity.
     */
    public Order updateLineRequiredQuantity(ClientEntityRef lineRef, int qty) {
        requireEditable();

        List<OrderLine> next = new ArrayList<>(this.lines);
        int idx = indexOfLine(lineRef, next);
        OrderLine current = next.get(idx);

        // no-op
        if (current.getRequiredQuantity() == qty) {
            // Returns this same instance, so an unchanged quantity does not refresh updatedAt or
            // recompute status.
            return this;
        }

        next.set(idx, current.updateRequiredQuantity(qty));

        return copyWith(
                customerId,
                title,
                externalReference,
                expectedPickupAt,
                deriveStatusAfterLineChange(next),
                notes,
                assignedDeviceId,
                assignedLocationId,
                next
        );
    }

    /**
     * Updates line-level note/reference fields.
     */
    public Order updateLineNotes(ClientEntityRef lineRef, String newNotes) {
        // Status is recomputed here as well, so a notes edit can still change the order status
        // when the current status does not match its lines.
        requireEditable();
        Objects.requireNonNull(lineRef, "lineRef");

        List<OrderLine> next = new ArrayList<>(this.lines);
        int idx = indexOfLine(lineRef, next);
        next.set(idx, next.get(idx).updateNotes(newNotes));

        return copyWith(
                customerId,
                title,
                externalReference,
                expectedPickupAt,
                deriveStatusAfterLineChange(next),
                notes,
                assignedDeviceId,
                assignedLocationId,
                next
        );
    }

    // === Helpers ===
    private void requireEditable() {
        // Same terminal check as requireNotTerminal. Line commands use this one, while header,
        // assignment, ready and cancel commands use the other.
        if (this.status == OrderStatus.CONVERTED || this.status == OrderStatus.CANCELLED) {
            throw new IllegalStateException("Order is terminal. Current status: " + this.status);
        }
    }

    private void requireNotTerminal() {
        if (this.status == OrderStatus.CONVERTED || this.status == OrderStatus.CANCELLED) {
            throw new IllegalStateException("Order is terminal. Current status: " + this.status);
        }
    }

    /**
     * Linear search for the first line whose clientRef equals ref; addLine keeps refs unique so
     * the first match is the only one.
     */
    private static int indexOfLine(ClientEntityRef ref, List<OrderLine> list) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getClientRef().equals(ref)) {
                return i;
            }
        }
        throw new IllegalStateException("OrderLine not found by clientRef: " + ref.value());
    }

    /**
     * Central rule for order status transitions caused by line changes.
     *
     * - DRAFT remains DRAFT.
     * - No active lines results in OPEN.
     * - Fully prepared active lines result in READY_FOR_PICKUP.
     * - Any prepared quantity results in IN_PREPARATION, otherwise OPEN.
     */
    private OrderStatus deriveStatusAfterLineChange(List<OrderLine> nextLines) {
        // DRAFT stays DRAFT whatever the lines look like; leaving it takes an explicit command
        // such as open().
        if (this.status == OrderStatus.DRAFT) {
            return OrderStatus.DRAFT;
        }
        // Example: active lines at 2 of 2 (PREPARED) and 0 of 3, plus one cancelled line. They are
        // not all PREPARED, but one has a quantity above zero, so the result is IN_PREPARATION.
        List<OrderLine> activeLines = nextLines.stream()
                .filter(l -> l.getStatus() != OrderLineStatus.CANCELLED)
                .toList();

        if (activeLines.isEmpty()) {
            // No lines, or only cancelled ones, gives OPEN, not CANCELLED; only cancel() sets
            // CANCELLED.
            return OrderStatus.OPEN;
        }
        boolean allPrepared = activeLines.stream()
                .allMatch(l -> l.getStatus() == OrderLineStatus.PREPARED);

        if (allPrepared) {
            return OrderStatus.READY_FOR_PICKUP;
        }
        boolean anyPrepared = activeLines.stream()
                .anyMatch(l -> l.getPreparedQuantity() > 0);

        if (anyPrepared) {
            return OrderStatus.IN_PREPARATION;
        }
        return OrderStatus.OPEN;
    }

    private Order copyWith(
            Long customerId,
            String title,
            String externalReference,
            OffsetDateTime expectedPickupAt,
            OrderStatus status,
            String notes,
            Long assignedDeviceId,
            Long assignedLocationId,
            List<OrderLine> lines
    ) {
        // Keeps id, clientRef, locationId, createdBy, createdAt and version from this order and
        // stamps updatedAt with the current time. Going through ofFull re-runs every constructor
        // check on the result.
        return Order.ofFull(
                this.id,
                this.clientRef,
                this.locationId,
                customerId,
                this.createdBy,
                title,
                externalReference,
                expectedPickupAt,
                status,
                notes,
                this.createdAt,
                OffsetDateTime.now(),
                this.version,
                assignedDeviceId,
                assignedLocationId,
                lines
        );
    }

    /**
     * Either id alone or neither is accepted; only both together fail.
     */
    private static void validateAssignment(Long assignedDeviceId, Long assignedLocationId) {
        if (assignedDeviceId != null && assignedLocationId != null) {
            throw new IllegalArgumentException("Order cannot be assigned to both device and location at the same time");
        }
    }

    /** True if order is assigned to a device. */
    public boolean isAssignedToDevice() {
        return this.assignedDeviceId != null;
    }

    /** True if order is assigned to location. */
    public boolean isAssignedToLocation() {
        return this.assignedLocationId != null;
    }

    /** True if order is completely unassigned. */
    public boolean isUnassigned() {
        return this.assignedDeviceId == null && this.assignedLocationId == null;
    }

    /** Assign order to a device (clears location assignment). */
    public Order assignToDevice(Long deviceId) {
        // Replaces any location assignment with the device in one step, so the one-of-two rule
        // holds without calling clearAssignment first.
        requireNotTerminal();
        Objects.requireNonNull(deviceId, "deviceId");
        return copyWith(
                customerId,
                title,
                externalReference,
                expectedPickupAt,
                status,
                notes,
                deviceId,
                null,
                lines);
    }

    /** Assign order to location (clears device assignment). */
    public Order assignToLocation(Long locationId) {
        // This parameter is the assignment target, separate from the order's own locationId field,
        // which copyWith never changes.
        requireNotTerminal();
        Objects.requireNonNull(locationId, "locationId");
        return copyWith(
                customerId,
                title,
                externalReference,
                expectedPickupAt,
                status,
                notes,
                null,
                locationId,
                lines);
    }

    /** Remove any device or location assignment. */
    public Order clearAssignment() {
        // Leaves the order unassigned while keeping its status and lines.
        requireNotTerminal();
        return copyWith(
                customerId,
                title,
                externalReference,
                expectedPickupAt,
                status,
                notes,
                null,
                null,
                lines);
    }

    public Long getId() { return id; }

    public ClientEntityRef getClientRef() { return clientRef; }

    public LocationId getLocationId() { return locationId; }

    public Long getCustomerId() { return customerId; }

    public Long getCreatedBy() { return createdBy; }

    public String getTitle() { return title; }

    public String getExternalReference() { return externalReference; }

    public OffsetDateTime getExpectedPickupAt() { return expectedPickupAt; }

    public OrderStatus getStatus() { return status; }

    public String getNotes() { return notes; }

    public OffsetDateTime getCreatedAt() { return createdAt; }

    public OffsetDateTime getUpdatedAt() { return updatedAt; }

    public int getVersion() { return version; }

    public Long getAssignedDeviceId() {
        return assignedDeviceId;
    }

    public Long getAssignedLocationId() {
        return assignedLocationId;
    }

    /**
     * Returns the unmodifiable list made in the constructor, so callers cannot change lines except
     * through commands.
     */
    public List<OrderLine> getLines() { return lines; }
}
