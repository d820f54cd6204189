/*
 * Represents one inventory transaction as stored on this client: a non-zero quantity change at a
 * location for a product, optionally tied to a product unit and a rental, together with its sync
 * bookkeeping. Every instance is built through one private constructor that rejects a null
 * location, a null reason and a zero delta. Three factories reach that constructor: newLocal for
 * records created here, fromServer for records received from the server, and rehydrate for
 * restoring every stored field. The location, references, delta, reason and creation data stay
 * fixed afterwards. Only identity, origin tags and sync state change later, through the mark
 * methods and setters.
 */
package at.ralrimex.core.models;

import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.identity.LocationId;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Objects;

public class InventoryTxnLocal {

    // ---------------------------
    // Identität (lokal)
    // ---------------------------
    private Long localId;
    /**
     * Left null by newLocal; fromServer, rehydrate and setServerId fill it.
     */
    private Long serverId;

    // ---------------------------
    // Domain-Felder (lokal)
    // ---------------------------
    private final LocationId locationId;

    /**
     * The constructor does not null-check it: newLocal takes it from ClientEntityRef.random(),
     * while fromServer and rehydrate keep whatever they are given, including null.
     */
    private final ClientEntityRef clientRef;

    /**
     * Local and server ids of each reference are stored side by side and none of them is checked,
     * so any may be null.
     */
    private final Long productLocalId;
    private final Long productServerId;

    private final Long productUnitLocalId;   // optional
    private final Long productUnitServerId;  // optional

    private final Long rentalLocalId;        // optional
    private final Long rentalServerId;       // optional

    /**
     * A signed quantity change that the constructor never lets be zero, so every instance carries
     * a value such as +5 or -2.
     */
    private final int delta;
    private final String reason;

    private final Long createdByServerId;
    private final OffsetDateTime createdAt;

    /**
     * Not final and not set by the constructor: null after newLocal or fromServer until setOrigin
     * is called, while rehydrate may restore any value, null included.
     */
    private String origin;
    private String projectionRef;

    // ---------------------------
    // Sync-Felder (lokal)
    // ---------------------------
    private OffsetDateTime updatedAt;
    /**
     * Defaults describe a new unsynced record (version 0, dirty set, not deleted); fromServer and
     * rehydrate overwrite them.
     */
    private int version = 0;
    private boolean dirty = true;
    private boolean deleted = false;

    private String syncError;
    /**
     * hasConflict reports a conflict only when this is non-null; syncError on its own does not
     * count.
     */
    private String conflictType;

    private InventoryTxnLocal(LocationId locationId,
                              ClientEntityRef clientRef,
                              Long productLocalId,
                              Long productServerId,
                              Long productUnitLocalId,
                              Long productUnitServerId,
                              Long rentalLocalId,
                              Long rentalServerId,
                              int delta,
                              String reason,
                              Long createdByServerId,
                              OffsetDateTime createdAt) {

        // Checked first, so a null location throws NullPointerException even when delta is also
        // zero.
        this.locationId = Objects.requireNonNull(locationId);
        this.clientRef = clientRef;

        this.productLocalId = productLocalId;
        this.productServerId = productServerId;
        this.productUnitLocalId = productUnitLocalId;
        this.productUnitServerId = productUnitServerId;
        this.rentalLocalId = rentalLocalId;
        this.rentalServerId = rentalServerId;

        // Runs before the reason check, so a zero delta with a null reason fails with
        // IllegalArgumentException, not NullPointerException.
        if (delta == 0) throw new IllegalArgumentException("delta cannot be zero");
        this.delta = delta;
        this.reason = Objects.requireNonNull(reason);

        this.createdByServerId = createdByServerId;
        // A null createdAt falls back to the current UTC time, and updatedAt starts equal to it,
        // so both are non-null after construction.
        this.createdAt = (createdAt != null) ? createdAt : OffsetDateTime.now(ZoneOffset.UTC);
        this.updatedAt = this.createdAt;
    }

    // ------------------------------------------------------------
    // Factory: neuer lokaler Datensatz
    // ------------------------------------------------------------
    public static InventoryTxnLocal newLocal(LocationId locationId,
                                             Long productLocalId,
                                             Long productServerId,
                                             Long productUnitLocalId,
                                             Long productUnitServerId,
                                             Long rentalLocalId,
                                             Long rentalServerId,
                                             int delta,
                                             String reason,
                                             Long createdByServerId) {

        // Passes the current UTC time explicitly, so createdAt and updatedAt share one instant;
        // the result has no localId, serverId or origin, version 0 and dirty set.
        return new InventoryTxnLocal(
                locationId,
                ClientEntityRef.random(),
                productLocalId,
                productServerId,
                productUnitLocalId,
                productUnitServerId,
                rentalLocalId,
                rentalServerId,
                delta,
                reason,
                createdByServerId,
                OffsetDateTime.now(ZoneOffset.UTC)
        );
    }

    // ------------------------------------------------------------
    // Factory: Mapping aus Server-Daten
    // ------------------------------------------------------------
    public static InventoryTxnLocal fromServer(LocationId locationId,
                                               Long serverId,
                                               ClientEntityRef clientRef,
                                               Long productLocalId,
                                               Long productServerId,
                                               Long productUnitLocalId,
                                               Long productUnitServerId,
                                               Long rentalLocalId,
                                               Long rentalServerId,
                                               int delta,
                                               String reason,
                                               Long createdByServerId,
                                               OffsetDateTime createdAt,
                                               OffsetDateTime updatedAt,
                                               int version) {

        // The constructor's validation applies to server data too, so a server record with zero
        // delta or a null reason throws here.
        InventoryTxnLocal t = new InventoryTxnLocal(
                locationId,
                clientRef,
                productLocalId,
                productServerId,
                productUnitLocalId,
                productUnitServerId,
                rentalLocalId,
                rentalServerId,
                delta,
                reason,
                createdByServerId,
                createdAt
        );
        t.serverId = serverId;
        // A null updatedAt keeps the constructor's value, which is createdAt or, if that was also
        // null, the construction time.
        t.updatedAt = (updatedAt != null) ? updatedAt : t.createdAt;
        t.version = version;
        // Cleared because the record matches what the server sent; localId and origin stay null
        // for the caller to fill.
        t.dirty = false;
        t.deleted = false;

        return t;
    }


    /**
     * Restores a stored record field by field, including sync flags and conflict data, after
     * passing the same constructor checks as the other factories.
     */
    public static InventoryTxnLocal rehydrate(Long localId,
            Long serverId,
            LocationId locationId,
            ClientEntityRef clientRef,

            Long productLocalId,
            Long productServerId,
            Long productUnitLocalId,
            Long productUnitServerId,
            Long rentalLocalId,
            Long rentalServerId,

            int delta,
            String reason,

            String origin,
            String projectionRef,

            Long createdByServerId,
            OffsetDateTime createdAt,
            OffsetDateTime updatedAt,

            int version,
            boolean dirty,
            boolean deleted,
            String syncError,
            String conflictType) {

        InventoryTxnLocal t = new InventoryTxnLocal(
            locationId,
            clientRef,
            productLocalId,
            productServerId,
            productUnitLocalId,
            productUnitServerId,
            rentalLocalId,
            rentalServerId,
            delta,
            reason,
            createdByServerId,
            createdAt
        );

        t.localId = localId;
        t.serverId = serverId;
        // Same fallback as fromServer, so a stored null updatedAt comes back as createdAt.
        t.updatedAt = (updatedAt != null) ? updatedAt : t.createdAt;
        t.version = version;
        t.dirty = dirty;
        t.deleted = deleted;
        t.syncError = syncError;
        t.conflictType = conflictType;

        // Assigned directly rather than through setOrigin, so a null origin is accepted here
        // although setOrigin rejects it.
        t.origin = origin;
        t.projectionRef = projectionRef;

        return t;
    }

    // ---------------------------
    // Typ-/Konflikt-Checks
    // ---------------------------
    public boolean hasConflict() {
        return conflictType != null;
    }

    // ---------------------------
    // Sync/Lifecycle
    // ---------------------------
    public void markSynced() {
        // Clears the conflict data along with dirty; version, serverId and updatedAt are left for
        // the caller to set.
        this.dirty = false;
        this.syncError = null;
        this.conflictType = null;
    }

    /**
     * A soft delete: the record stays in memory, and dirty is set so that the deletion reads as a
     * pending change.
     */
    public void markDeleted() {
        this.deleted = true;
        this.dirty = true;
    }

    /**
     * Stores the conflict and clears dirty, so the record no longer reads as pending, while a
     * non-null type makes hasConflict true.
     */
    public void markTerminalConflict(String type, String error) {
        this.conflictType = type;
        this.syncError = error;
        this.dirty = false;
    }

    public void markDirty() {
        this.dirty = true;
    }

    // ---------------------------
    // origin & origin ref
    //----------------------------
    public void setOrigin(String origin) {
        if (origin == null) {
            throw new IllegalArgumentException("Origin cannot be null");
        }
        this.origin = origin;
    }

    public String getOrigin() {
        return origin;
    }


    public boolean isProjection() {
        // With the literal first, a null origin returns false here and in the two checks below
        // rather than throwing.
        return "CLIENT_PROJECTION".equals(this.origin);
    }

    public boolean isStructural() {
        return "CLIENT_STRUCTURAL".equals(this.origin);
    }

    public boolean isServerOrigin() {
        return "SERVER".equals(this.origin);
    }

    public void setProjectionRef(String projectionRef) {
        this.projectionRef = projectionRef;
    }

    public String getProjectionRef() {
        return projectionRef;
    }

    // ---------------------------
    // Getter
    // ---------------------------
    public Long getLocalId() { return localId; }
    public Long getServerId() { return serverId; }

    public LocationId getLocationId() { return locationId; }
    public ClientEntityRef getClientRef() { return clientRef; }

    public Long getProductLocalId() { return productLocalId; }
    public Long getProductServerId() { return productServerId; }

    public Long getProductUnitLocalId() { return productUnitLocalId; }
    public Long getProductUnitServerId() { return productUnitServerId; }

    public Long getRentalLocalId() { return rentalLocalId; }
    public Long getRentalServerId() { return rentalServerId; }

    public int getDelta() { return delta; }
    public String getReason() { return reason; }

    public Long getCreatedByServerId() { return createdByServerId; }
    public OffsetDateTime getCreatedAt() { return createdAt; }

    public OffsetDateTime getUpdatedAt() { return updatedAt; }
    public int getVersion() { return version; }
    public boolean isDirty() { return dirty; }
    public boolean isDeleted() { return deleted; }

    public String getSyncError() { return syncError; }
    public String getConflictType() { return conflictType; }

    // ---------------------------
    // Setter
    // ---------------------------
    public void setLocalId(Long localId) { this.localId = localId; }
    public void setServerId(Long serverId) { this.serverId = serverId; }

    /**
     * These setters skip the constructor's fallbacks and checks, so updatedAt, for example, can be
     * set back to null.
     */
    public void setUpdatedAt(OffsetDateTime updatedAt) { this.updatedAt = updatedAt; }
    public void setVersion(int version) { this.version = version; }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }

    public void setSyncError(String syncError) { this.syncError = syncError; }
    public void setConflictType(String conflictType) { this.conflictType = conflictType; }
}
