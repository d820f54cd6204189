package at.ralrimex.core.models;

import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.rentals.enums.RentalLineStatus;
import at.ralrimex.domain.rentals.models.RentalLine;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Objects;

/**
 * Local SQLite-backed representation of a rental line.
 * <p>Holds clientside identity and delegates stable line semantics to the domain via {@link #getDomain()}.
 * Sync flags/errors are local-only and never exported to the domain.
 */
public class RentalLineLocal {

    // --- Identity ---
    /** Local SQLite PK. */
    private Long localId;

    /** Authoritative server-assigned id (null until first successful sync). */
    private Long serverId;

    /** Local foreign key into rentals (SQLite). */
    private Long rentalLocalId;

    /** Stable cross-boundary idempotency key. */
    private ClientEntityRef clientRef;

    // --- Product linkage (same pattern as ProductUnitLocal) ---
    /** Local product reference (SQLite), may be null */
    private Long productLocalId;

    /** Server product id, required for domain export */
    private Long productServerId;

    /** Optional local FK to a specific unit; must be null if unserialized. */
    private Long productUnitLocalId;

    /** Optional server id of the unit. */
    private Long productUnitServerId;

    // --- Quantities & lifecycle (canonical persisted state) -----------------------
    /**
     * Rented quantity (1 for serialized units, 1..n for bulk/consumables).
     */
    private int quantity;

    /** Returned quantity, including returns that are still pending sync. */
    private int quantityReturned = 0;

    /** Canonical persisted lifecycle status. */
    private String status = RentalLineStatus.ACTIVE.name();

    /** Optional per-line due override; if null, rental due date applies. */
    private OffsetDateTime lineDueDate;

    /** Timestamp of the completed return of this line, used as a domain timestamp. */
    private OffsetDateTime returnedAt;

    /** Local modification timestamp. */
    private OffsetDateTime updatedAt;

    // --- Pending-return intent (offline-first) -----------------------------------
    /**
     * Pending return quantity intent (sum of intents not yet synced).
     * This is NOT part of the domain model yet.
     */
    private Integer pendingReturnQty;

    /**
     * Timestamp of the last pending intent.
     * This is NOT part of the domain model yet.
     */
    private OffsetDateTime pendingReturnedAt;

    // --- Sync metadata (local-only) -----------------------------------------------
    /** Optimistic concurrency version. */
    private int version = 0;

    /** Marks local changes that were not pushed yet. */
    private boolean dirty = true;

    /** Tombstone flag for local deletion intent. */
    private boolean deleted = false;

    /**
     * Sync error details for UI mapping.
     */
    private String syncError;

    /**
     * Local conflict classification.
     */
    private String conflictType;

    /**
     * Creates a new local-only rental line.
     *
     * <p>Validation rules up-front:
     * <ul>
     *   <li>If {@code productUnitLocalId} is provided → {@code quantity} must be {@code 1}.</li>
     *   <li>If {@code productUnitLocalId} is {@code null} → {@code quantity} must be {@code >= 1}.</li>
     * </ul>
     *
     * @param rentalLocalId required local rental row id
     * @param productLocalId required local product row id
     * @param productUnitLocalId optional local unit id (null for bulk lines)
     * @param quantity requested quantity (see validation rules)
     * @return new local rental line with a fresh {@link ClientEntityRef}
     */
    public static RentalLineLocal newLocal(
            Long rentalLocalId,
            Long productLocalId,
            Long productUnitLocalId,
            int quantity
    ) {
        Objects.requireNonNull(rentalLocalId, "rentalLocalId must not be null");
        Objects.requireNonNull(productLocalId, "productLocalId must not be null");

        // Checks run before the object is built, so an invalid call creates nothing. A line with a
        // unit must have quantity exactly 1, and a bulk line with quantity 0 is rejected too.
        if (productUnitLocalId != null && quantity != 1) {
            throw new IllegalArgumentException("Serialized rental line must have quantity = 1");
        }
        if (productUnitLocalId == null && quantity <= 0) {
            throw new IllegalArgumentException("Quantity must be > 0");
        }

        RentalLineLocal l = new RentalLineLocal();
        l.rentalLocalId = rentalLocalId;
        l.productLocalId = productLocalId;
        l.productUnitLocalId = productUnitLocalId;
        l.quantity = quantity;
        l.clientRef = ClientEntityRef.random();

        // Fresh lines start ACTIVE, version 0 and dirty through field defaults. serverId and
        // productServerId stay null, so getDomain fails until they are set.
        l.updatedAt = OffsetDateTime.now(ZoneOffset.UTC);
        return l;
    }

    /**
     * Exports the immutable domain model from this local SQLite-backed entity.
     *
     * <p>Invariants enforced here:
     * <ul>
     *   <li>{@link #clientRef} must be present (stable cross-boundary identity).</li>
     *   <li>{@link #productServerId} must be present (export uses server ids).</li>
     *   <li>If {@link #productUnitServerId} is present → {@link #quantity} must be {@code 1}.</li>
     *   <li>The line must be domain-ready (see {@link #isDomainReady()}).</li>
     * </ul>
     *
     * <p>Domain-ready (nullable fields):
     * <ul>
     *   <li>{@link #lineDueDate} may be {@code null} (rental due applies).</li>
     *   <li>{@link #returnedAt} may be {@code null} (line not confirmed returned).</li>
     * </ul>
     *
     * <p>Rental linkage:
     * <ul>
     *   <li>No rental id is passed to {@link RentalLine}; {@link #rentalLocalId} stays local.</li>
     * </ul>
     *
     * @return domain rental line representing current local state
     */
    public RentalLine getDomain() {
        // Null checks come before isDomainReady so the failure names the missing field instead of
        // only reporting not ready.
        Objects.requireNonNull(clientRef, "clientRef must not be null");
        Objects.requireNonNull(productServerId, "productServerId must not be null");

        // Checks the server unit id, whereas newLocal checks the local one. setQuantity can change
        // quantity after creation without this rule.
        if (productUnitServerId != null && quantity != 1) {
            throw new IllegalStateException("Serialized rental line must have quantity = 1");
        }

        // Fail-fast: isDomainReady() is the source of truth
        if (!isDomainReady()) {
            throw new IllegalStateException(
                    "RentalLineLocal is not domain-ready (localId=" + localId + ")"
            );
        }

        // valueOf throws IllegalArgumentException for an unknown status string and
        // NullPointerException for null. A tombstone is exported as CANCELLED whatever status
        // holds, and the stored status is not changed.
        RentalLineStatus effectiveStatus =
                deleted ? RentalLineStatus.CANCELLED : RentalLineStatus.valueOf(status);

        return RentalLine.ofFull(
                serverId,                 // domain-ready guarantees != null
                clientRef,
                productServerId,
                productUnitServerId,
                quantity,
                quantityReturned,
                effectiveStatus,
                lineDueDate,
                returnedAt,
                updatedAt,
                null,
                version
        );
    }


    /**
     * Records a returned quantity for this line.
     *
     * <ul>
     *   <li>Increments {@link #quantityReturned} by {@code qty} (must be {@code >= 1}).</li>
     *   <li>Rejects any return attempt that would exceed {@code quantity - quantityReturned}.</li>
     *   <li>If the line becomes fully returned ({@code quantityReturned >= quantity}) the status is set to
     *       {@link RentalLineStatus#RETURNED} and {@link #returnedAt} is stamped once at that completion transition.</li>
     *   <li>Otherwise the status remains {@link RentalLineStatus#ACTIVE}.</li>
     *   <li>The quantity is also added to the pending return intent.</li>
     * </ul>
     *
     * <p>Semantics:</p>
     * <ul>
     *   <li>Partial returns are supported for bulk lines.</li>
     *   <li>Serialized lines (with product unit) are expected to use {@code qty = 1}.</li>
     * </ul>
     *
     * @param qty quantity being returned (must be {@code >= 1})
     * @param when timestamp of the complete return (stored in {@link #returnedAt} after line return)
     * @throws IllegalArgumentException if {@code qty < 1} or would cause over-return
     */
    public void returnSome(int qty, OffsetDateTime when) {
        if (qty < 1) throw new IllegalArgumentException("Return quantity must be >= 1");
        Objects.requireNonNull(when, "when must not be null");

        // All validation happens before any field changes, so a rejected return leaves counts and
        // pending intent untouched. Example: quantity 5 with 2 returned gives remaining 3; qty 3
        // completes the line, qty 4 throws.
        int remaining = quantity - quantityReturned;
        if(qty > remaining) throw new IllegalArgumentException("Return exceeds outstanding quantity");

        // Accumulate pending intent
        this.pendingReturnQty = (pendingReturnQty == null ? qty : pendingReturnQty + qty);
        this.pendingReturnedAt = when; // last intent wins

        // Immediately reflect in canonical data projection (transition ACTIVE -> RETURNED)
        this.quantityReturned = quantityReturned + qty;
        // returnedAt is written only on the call that completes the line; partial returns leave it
        // at its prior value. The else branch sets ACTIVE whatever the status was before.
        if(quantityReturned >= quantity) {
            quantityReturned = quantity;                // just in case
            this.status = RentalLineStatus.RETURNED.name();
            this.returnedAt = when;                     // stamp only at completion
        } else {
            this.status = RentalLineStatus.ACTIVE.name();
        }
        // Stamps updatedAt in UTC and marks dirty, so the return is queued for push.
        touch();
    }

    /**
     * Delegates fully, including validation and the status change.
     */
    public void requestReturn(int qty, OffsetDateTime when) {
        // Same semantics as returnSome
        returnSome(qty, when);
    }

    /** Whether a return intent is waiting to be synced. */
    public boolean hasPendingReturn() {
        // Zero and null both count as no pending return.
        return pendingReturnQty != null && pendingReturnQty > 0;
    }

    /** Pending return quantity, 0 if none. */
    public int getPendingReturnQty() {
        return pendingReturnQty != null ? pendingReturnQty : 0;
    }

    /** Useful for debug / UI */
    public OffsetDateTime getPendingReturnedAt() {
        return pendingReturnedAt;
    }

    /** Clears the pending return intent. */
    public void clearPendingReturn() {
        this.pendingReturnQty = null;
        this.pendingReturnedAt = null;
    }

    /**
     * Marks this line as LOST (status transition).
     *
     * @throws IllegalStateException if partially returned (LOST not allowed anymore)
     */
    public void markLost() {
        // Any recorded return, partial or full, blocks LOST; only a line with quantityReturned 0
        // can be marked lost.
        if (quantityReturned > 0) {
            throw new IllegalStateException("Cannot mark LOST after partial return");
        }
        this.status = RentalLineStatus.LOST.name();
        touch();
    }

    /**
     * Cancels this line (status transition).
     *
     * @throws IllegalStateException if partially returned (cancel not allowed anymore)
     */
    public void cancel() {
        // Same rule as markLost: a line with any return recorded cannot be cancelled.
        if (quantityReturned > 0) {
            throw new IllegalStateException("Cannot cancel partially returned line");
        }
        this.status = RentalLineStatus.CANCELLED.name();
        touch();
    }

    /**
     * Local mutation: extends the per-line due date (extension of service period).
     *
     * @param newDueDate new due date for this line (overrides rental default)
     */
    public void extendLineDueDate(OffsetDateTime newDueDate) {
        // null is accepted and clears the override, so the rental due date applies again.
        this.lineDueDate = newDueDate;
        touch();
    }

    private void touch() {
        this.updatedAt = OffsetDateTime.now(ZoneOffset.UTC);
        this.dirty = true;
    }

    // --- Status & sync flags (local only) -----------------------------------------

    public void markDirty() { this.dirty = true; }
    /**
     * Unlike touch, this leaves updatedAt unchanged and does not alter status.
     */
    public void markDeleted() { this.deleted = true; this.dirty = true; }
    public void markSynced() {
        // Only clears dirty; syncError and conflictType remain until clearSyncProblem, unlike
        // ProductUnitLocal.markSynced.
        this.dirty = false;
    }

    /**
     * Clears the sync error and conflict type.
     */
    public void clearSyncProblem(){
        this.syncError = null;
        this.conflictType = null;
    }

    /**
     * Marks this line as terminal and non-retryable.
     *
     * @param reason conflict type code
     * @param details optional human-readable details (nullable allowed)
     */
    public void markTerminalConflict(String reason, String details) {
        // KEEP persisted state: no status change, no returnedAt stamping, no delete.
        this.dirty = false;                 // retrying is not active
        // dirty false keeps the line out of retries while reason and details stay for the UI;
        // status, counts and updatedAt are not touched.
        this.syncError = details;
        this.conflictType = reason;
    }

    /**
     * Marks this line as retryable (remains dirty and will be retried).
     *
     * @param reason conflict type code
     * @param details optional human-readable details (nullable allowed)
     */
    public void markRetryableConflict(String reason, String details) {
        // KEEP persisted state as well:
        // quantityReturned stays, status stays, all flags stay as-is.
        this.dirty = true;                  // will retry
        // Stays dirty so the next push retries the same state.
        this.syncError = details;
        this.conflictType = reason;
    }

    // --- Domain-ready check -------------------------------------------------------

    /**
     * Domain-ready invariants for this line:
     * <ul>
     *   <li>serverId must be present</li>
     *   <li>productServerId must be present</li>
     *   <li>quantity must be >= 1</li>
     *   <li>if {@code productUnitLocalId} is provided → {@link #productUnitServerId} must be present (resolved id-map)</li>
     *   <li>if {@code productUnitLocalId} is null → {@code quantity} must be {@code >= 1} (bulk)</li>
     * </ul>
     *
     * @return true if the line can be safely exported to the domain model
     */
    public boolean isDomainReady() {
        if (serverId == null) return false;
        if (productServerId == null) return false;
        // The single-quantity rule for serialized lines is not checked here; getDomain enforces it
        // separately.
        if (quantity <= 0) return false;

        // A bulk line has no unit on either side. Example: local unit 7 with no server unit id
        // returns false until the id map resolves it; a server unit id with no local one returns
        // true.
        if (productUnitLocalId == null && productUnitServerId == null) return true;

        return productUnitServerId != null;
    }

    // --- Domain helpers -----------------------------------------------------------

    /**
     * Indicates whether this line is serialized (refers to a concrete unit).
     *
     * @return true if a product unit (local or server) is present
     */
    public boolean isSerialized() {
        // Either id counts, so a line with only a server unit id is serialized.
        return productUnitLocalId != null || productUnitServerId != null;
    }

    // --- Accessors ----------------------------------------------------------------

    public Long getLocalId() { return localId; }
    public void setLocalId(Long v) { this.localId = v; }

    public Long getServerId() { return serverId; }
    public void setServerId(Long v) { this.serverId = v; }

    public Long getRentalLocalId() { return rentalLocalId; }
    public void setRentalLocalId(Long v) { this.rentalLocalId = v; }

    public ClientEntityRef getClientRef() { return clientRef; }
    public void setClientRef(ClientEntityRef ref) {
        // Later calls are ignored silently, so the key set by newLocal or the row mapping is never
        // replaced here.
        if (this.clientRef != null) return; // immutable once set
        this.clientRef = ref;
    }

    public Long getProductLocalId() { return productLocalId; }
    public void setProductLocalId(Long v) { this.productLocalId = v; }

    public Long getProductServerId() { return productServerId; }
    public void setProductServerId(Long v) { this.productServerId = v; }

    public Long getProductUnitLocalId() { return productUnitLocalId; }
    public void setProductUnitLocalId(Long v) { this.productUnitLocalId = v; }

    public Long getProductUnitServerId() { return productUnitServerId; }
    public void setProductUnitServerId(Long v) {this.productUnitServerId = v; }

    public int getQuantity() { return quantity; }
    /**
     * Marks dirty but does not stamp updatedAt, and does not recheck the serialized quantity rule
     * or quantityReturned.
     */
    public void setQuantity(int v) { this.quantity = v; markDirty(); }

    public boolean isDirty() { return dirty; }

    public void setDirty(boolean dirty) {this.dirty = dirty; }

    public void setDeleted(boolean deleted) {
        // A tombstone cannot be undone through this setter: once true, later calls, false
        // included, are ignored. Unlike markDeleted it does not mark dirty.
        if (this.deleted) return;
        this.deleted = deleted;
    }


    public boolean isDeleted() { return deleted; }

    public OffsetDateTime getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(OffsetDateTime updatedAt) { this.updatedAt = updatedAt; }

    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }

    public String getSyncError() { return syncError; }
    public void setSyncError(String syncError) { this.syncError = syncError; }

    public String getConflictType() { return conflictType; }
    public void setConflictType(String conflictType) {
        this.conflictType = conflictType;
    }

    // === Persisted returning data (canonical projection) ============================================================
    public int getQuantityReturned() { return quantityReturned; }
    /**
     * Raw setters for row mapping; they bypass the rules in returnSome, markLost and cancel, and
     * do not mark dirty.
     */
    public void setQuantityReturned(int quantityReturned) { this.quantityReturned = quantityReturned; }

    public String getStatus() { return status; }
    /**
     * status must hold an exact RentalLineStatus name, or getDomain throws.
     */
    public void setStatus(String status) { this.status = status; }

    public OffsetDateTime getLineDueDate() { return lineDueDate; }
    public void setLineDueDate(OffsetDateTime lineDueDate) { this.lineDueDate = lineDueDate; }

    public OffsetDateTime getReturnedAt() { return returnedAt; }
    public void setReturnedAt(OffsetDateTime returnedAt) { this.returnedAt = returnedAt; }

    // === Pending intent state (offline-first) =======================================================================
    public void setPendingReturnQty(Integer pendingReturnQty) { this.pendingReturnQty = pendingReturnQty; }
    public void setPendingReturnedAt(OffsetDateTime pendingReturnedAt) { this.pendingReturnedAt = pendingReturnedAt; }
}
