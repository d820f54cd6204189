/*
 * Holds an order line as stored on this client: a product (optionally a serialized unit), required
 * and prepared quantities, a status kept as an OrderLineStatus name, and sync bookkeeping.
 * newLocal builds a validated PENDING line. prepareSome, unprepareSome, updateRequiredQuantity and
 * cancel check status and quantities, recompute the status and call touch, which stamps updatedAt
 * and marks the line dirty. getDomain converts the line into an OrderLine once the server ids are
 * known and throws otherwise, while isDomainReady tests similar conditions without throwing. The
 * plain setters bypass all of these rules.
 */
package at.ralrimex.core.models;

import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.orders.enums.OrderLineStatus;
import at.ralrimex.domain.orders.models.OrderLine;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Objects;

public class OrderLineLocal {

    // ---------------------------
    // Identität
    // ---------------------------
    private Long localId;      // PK (lokal)
    private Long serverId;     // PK (server) – null bis Sync

    // ---------------------------
    // Persistenz-Keys / Beziehungen (lokal)
    // ---------------------------
    private Long orderLocalId; // FK -> OrderLocal.localId (lokal)

    // ---------------------------
    // Clientreferenz
    // ---------------------------
    private ClientEntityRef clientRef;

    // ---------------------------
    // Product-Referenz (lokal + optional serverId)
    // ---------------------------
    private Long productLocalId;
    private Long productServerId;

    // optional serialisiert
    private Long productUnitLocalId;
    private Long productUnitServerId;

    // ---------------------------
    // Mengen / Status (Domain-Felder)
    // ---------------------------
    private int requiredQuantity;
    /**
     * The mutators keep it between 0 and requiredQuantity; only setPreparedQuantity can move it
     * outside that range.
     */
    private int preparedQuantity = 0;

    /**
     * Status als String (Name eines OrderLineStatus).
     */
    private String status = OrderLineStatus.PENDING.name();

    private String notes;

    // ---------------------------
    // Sync/Lifecycle
    // ---------------------------
    private OffsetDateTime updatedAt;
    private int version = 0;   // serverseitige Versionsnummer (für Sync)
    /**
     * New lines start dirty with version 0 and no serverId.
     */
    private boolean dirty = true;
    private boolean deleted = false;

    // ---------------------------
    // Konfliktbehandlung (Sync)
    // ---------------------------
    private String syncError;
    private String conflictType;

    /**
     * Only local ids are taken; productServerId and productUnitServerId stay null, so getDomain
     * throws until setProductServerId has been called.
     */
    public static OrderLineLocal newLocal(
            Long orderLocalId,
            Long productLocalId,
            Long productUnitLocalId,
            int requiredQuantity,
            String notes
    ) {
        Objects.requireNonNull(orderLocalId, "orderLocalId must not be null");
        Objects.requireNonNull(productLocalId, "productLocalId must not be null");

        // Checked before the lower bound, so a serialized line asked for 0 fails with the
        // serialized message rather than the ">= 1" one.
        if (productUnitLocalId != null && requiredQuantity != 1) {
            throw new IllegalArgumentException("Serialized order line must have requiredQuantity = 1");
        }
        if (requiredQuantity < 1) {
            throw new IllegalArgumentException("requiredQuantity must be >= 1");
        }

        OrderLineLocal l = new OrderLineLocal();
        l.orderLocalId = orderLocalId;

        l.productLocalId = productLocalId;
        l.productUnitLocalId = productUnitLocalId;

        l.requiredQuantity = requiredQuantity;
        l.notes = notes;

        l.clientRef = ClientEntityRef.random();
        l.updatedAt = OffsetDateTime.now(ZoneOffset.UTC);
        // Repeats the field defaults so every new line starts PENDING with nothing prepared.
        l.status = OrderLineStatus.PENDING.name();
        l.preparedQuantity = 0;

        return l;
    }


    /**
     * Throws NullPointerException when clientRef or productServerId is missing, and
     * IllegalStateException for a serialized line whose unit has no server id; serverId and
     * productUnitServerId are passed as they are and may be null.
     */
    public OrderLine getDomain() {

        Objects.requireNonNull(clientRef, "clientRef must not be null");
        Objects.requireNonNull(productServerId, "productServerId must not be null");

        // serialisiert ohne server UnitId → noch nicht domain-fähig
        if (productUnitLocalId != null && productUnitServerId == null) {
            throw new IllegalStateException(
                    "Serialized line not domain-ready; missing productUnitServerId");
        }

        // lokal als gelöscht markierte Zeilen gelten im Domain als CANCELLED
        OrderLineStatus effectiveStatus =
                deleted ? OrderLineStatus.CANCELLED : OrderLineStatus.valueOf(status);

        // The deleted check short-circuits before valueOf, so a stored status that is no
        // OrderLineStatus name throws IllegalArgumentException only for lines that are not
        // deleted.
        return OrderLine.ofFull(
                serverId,
                clientRef,
                productServerId,
                productUnitServerId,
                requiredQuantity,
                preparedQuantity,
                effectiveStatus,
                notes,
                null,
                updatedAt,
                version
        );
    }

    // ---------------------------
    // Business-Logik / Helfer
    // ---------------------------
    public boolean isSerialized() {
        // Either unit id makes the line serialized, so a line loaded with only a server unit id
        // counts as well.
        return productUnitLocalId != null || productUnitServerId != null;
    }

    public boolean isPrepared() {
        // Compares the two counts directly: 3 of 3 gives true, 2 of 3 gives false.
        return preparedQuantity == requiredQuantity;
    }

    public int quantityRemaining() {
        return requiredQuantity - preparedQuantity;
    }

    /**
     * Unlike getDomain it also rejects requiredQuantity below 1 and does not check clientRef, so
     * true does not on its own mean getDomain will succeed.
     */
    public boolean isDomainReady() {

        // Master-Daten
        if (productServerId == null) return false;
        if (requiredQuantity < 1) return false;

        // Serialisierte Zeilen müssen auf UnitServerId aufgelöst sein
        if (isSerialized()) {
            return productUnitServerId != null;
        }

        // nicht serialisiert → direkt domain-fähig
        return true;
    }

    /**
     * Adds to preparedQuantity and derives the status from the new count: with 5 required and 2
     * prepared, qty 3 gives 5 and PREPARED, while qty 1 gives 3 and PARTIALLY_PREPARED.
     */
    public void prepareSome(int qty) {

        if (OrderLineStatus.CANCELLED.name().equals(status)) {
            throw new IllegalStateException("Cannot prepare CANCELLED line");
        }
        if (qty < 1) throw new IllegalArgumentException("qty must be >= 1");
        // The remaining check runs first, so on a serialized line with 1 required, asking for 2
        // fails as "exceeds remaining".
        if (qty > quantityRemaining()) {
            throw new IllegalArgumentException("qty exceeds remaining");
        }

        if (isSerialized() && qty != 1) {
            throw new IllegalArgumentException("Serialized line prepare qty must be 1");
        }

        this.preparedQuantity += qty;

        if (this.preparedQuantity == this.requiredQuantity) {
            this.status = OrderLineStatus.PREPARED.name();
        } else if (this.preparedQuantity > 0) {
            this.status = OrderLineStatus.PARTIALLY_PREPARED.name();
        } else {
            this.status = OrderLineStatus.PENDING.name();
        }

        touch();
    }

    /**
     * Mirror of prepareSome: with 5 required and 3 prepared, qty 3 gives 0 and PENDING, while qty
     * 1 gives 2 and PARTIALLY_PREPARED.
     */
    public void unprepareSome(int qty) {

        if (OrderLineStatus.CANCELLED.name().equals(status)) {
            throw new IllegalStateException("Cannot unprepare CANCELLED line");
        }
        if (qty < 1) throw new IllegalArgumentException("qty must be >= 1");
        if (qty > preparedQuantity) {
            throw new IllegalArgumentException("qty exceeds prepared");
        }

        if (isSerialized() && qty != 1) {
            throw new IllegalArgumentException("Serialized line unprepare qty must be 1");
        }

        this.preparedQuantity -= qty;

        if (this.preparedQuantity == 0) {
            this.status = OrderLineStatus.PENDING.name();
        } else if (this.preparedQuantity == this.requiredQuantity) {
            this.status = OrderLineStatus.PREPARED.name();
        } else {
            this.status = OrderLineStatus.PARTIALLY_PREPARED.name();
        }

        touch();
    }

    /**
     * Only for lines that are neither serialized nor cancelled; the status is recomputed because
     * the same prepared count can change its meaning, e.g. 2 prepared becomes PREPARED when
     * required drops from 4 to 2.
     */
    public void updateRequiredQuantity(int newRequiredQuantity) {

        if (OrderLineStatus.CANCELLED.name().equals(status)) {
            throw new IllegalStateException("Cannot edit CANCELLED line");
        }
        if (isSerialized()) {
            throw new IllegalStateException("Cannot change requiredQuantity of serialized line");
        }
        if (newRequiredQuantity < 1) {
            throw new IllegalArgumentException("requiredQuantity must be >= 1");
        }
        if (newRequiredQuantity < preparedQuantity) {
            throw new IllegalArgumentException("requiredQuantity must be >= preparedQuantity");
        }

        this.requiredQuantity = newRequiredQuantity;

        if (this.preparedQuantity == 0) {
            this.status = OrderLineStatus.PENDING.name();
        } else if (this.preparedQuantity == this.requiredQuantity) {
            this.status = OrderLineStatus.PREPARED.name();
        } else {
            this.status = OrderLineStatus.PARTIALLY_PREPARED.name();
        }

        touch();
    }

    /**
     * Only prepared work blocks cancelling and the current status is not checked, so cancelling a
     * cancelled line just stamps it again; once CANCELLED, the prepare, unprepare and quantity
     * methods refuse the line.
     */
    public void cancel() {
        if (this.preparedQuantity > 0) {
            throw new IllegalStateException("Cannot cancel line with prepared work");
        }
        this.status = OrderLineStatus.CANCELLED.name();
        touch();
    }

    // ---------------------------
    // Sync/Lifecycle
    // ---------------------------
    public void markDirty() { this.dirty = true; }

    public void markSynced() {
        this.dirty = false;
        this.syncError = null;
        this.conflictType = null;
    }

    public void markDeleted() {
        this.deleted = true;
        this.dirty = true;
    }

    /**
     * Stores reason as conflictType and details as syncError and clears dirty, so the line is no
     * longer treated as pending.
     */
    public void markTerminalConflict(String reason, String details) {
        this.dirty = false;
        this.syncError = details;
        this.conflictType = reason;
    }

    /**
     * Sets the same fields as the terminal case, but dirty stays set so the line still reads as
     * pending.
     */
    public void markRetryableConflict(String reason, String details) {
        this.dirty = true;
        this.syncError = details;
        this.conflictType = reason;
    }

    /**
     * Unlike markSynced, leaves dirty as it is.
     */
    public void clearSyncProblem() {
        this.syncError = null;
        this.conflictType = null;
    }

    /**
     * Every business mutator ends here, so each local edit gets a new UTC timestamp and is marked
     * dirty.
     */
    private void touch() {
        this.updatedAt = OffsetDateTime.now(ZoneOffset.UTC);
        this.dirty = true;
    }

    // ---------------------------
    // Getter / Setter
    // ---------------------------

    public Long getLocalId() { return localId; }
    public void setLocalId(Long localId) { this.localId = localId; }

    public Long getServerId() { return serverId; }
    public void setServerId(Long serverId) { this.serverId = serverId; }

    public Long getOrderLocalId() { return orderLocalId; }
    public void setOrderLocalId(Long orderLocalId) { this.orderLocalId = orderLocalId; }

    public ClientEntityRef getClientRef() { return clientRef; }
    /**
     * Set-once: once a reference is present, later calls are silently ignored.
     */
    public void setClientRef(ClientEntityRef clientRef) {
        if (this.clientRef != null) return;
        this.clientRef = clientRef;
    }

    public Long getProductLocalId() { return productLocalId; }
    public void setProductLocalId(Long productLocalId) { this.productLocalId = productLocalId; }

    public Long getProductServerId() { return productServerId; }
    public void setProductServerId(Long productServerId) { this.productServerId = productServerId; }

    public Long getProductUnitLocalId() { return productUnitLocalId; }
    public void setProductUnitLocalId(Long productUnitLocalId) { this.productUnitLocalId = productUnitLocalId; }

    public Long getProductUnitServerId() { return productUnitServerId; }
    public void setProductUnitServerId(Long productUnitServerId) { this.productUnitServerId = productUnitServerId; }

    public int getRequiredQuantity() { return requiredQuantity; }
    /**
     * These raw setters skip the quantity and status rules, so callers must keep preparedQuantity
     * within 0..requiredQuantity and status a valid OrderLineStatus name.
     */
    public void setRequiredQuantity(int requiredQuantity) { this.requiredQuantity = requiredQuantity; }

    public int getPreparedQuantity() { return preparedQuantity; }
    public void setPreparedQuantity(int preparedQuantity) { this.preparedQuantity = preparedQuantity; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public OffsetDateTime getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(OffsetDateTime updatedAt) { this.updatedAt = updatedAt; }

    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }

    public boolean isDirty() { return dirty; }
    public void setDirty(boolean dirty) { this.dirty = dirty; }

    public boolean isDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }

    public String getSyncError() { return syncError; }
    public void setSyncError(String syncError) { this.syncError = syncError; }

    public String getConflictType() { return conflictType; }
    public void setConflictType(String conflictType) { this.conflictType = conflictType; }

    // ---------------------------
    // Typ-/Konflikt-Checks
    // ---------------------------
    public boolean hasConflict() {
        // Looks only at conflictType; a syncError alone is not a conflict.
        return getConflictType() != null;
    }


}
