/*
 * Holds one product's stock counts at a location on the client, with ids linking to the product's
 * local and server records and the same sync bookkeeping fields as the other local models. Only
 * the two quantity setters mark the record dirty; every other setter just assigns. The
 * ConflictAware methods derive the conflict state from conflictType and dirty.
 */
package at.ralrimex.core.models;

import at.ralrimex.core.sync.conflict.ConflictAware;
import at.ralrimex.core.sync.conflict.ConflictState;
import at.ralrimex.core.sync.conflict.EntityKind;
import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.identity.LocationId;
import at.ralrimex.domain.sync.kernel.ConflictType;

import java.time.OffsetDateTime;

public class ProductInventoryLocal implements ConflictAware {

    private Long localId;

    LocationId locationId;
    private Long productLocalId;
    private Long productServerId;

    private int quantityTotal;
    private int quantityAvailable;

    private OffsetDateTime updatedAt;
    private int version = 0;
    /**
     * Starts false, unlike the other local models, so a new inventory row is not pending until a
     * quantity is set or markDirty is called.
     */
    private boolean dirty = false;
    private boolean deleted = false;

    private ClientEntityRef clientRef;

    private String syncError;
    private String conflictType;

    @Override
    public EntityKind getEntityKind() {
        return EntityKind.INVENTORY;
    }

    @Override
    public Long getLocalId() {
        return localId;
    }

    @Override
    public String getDisplayName() {
        // productLocalId 7 gives "Inventory for productLocalId=7"; a null id prints as "null".
        return "Inventory for productLocalId=" + productLocalId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public LocationId getLocationId() {
        return locationId;
    }

    public void setLocationId(LocationId locationId) {
        this.locationId = locationId;
    }

    public Long getProductLocalId() {
        return productLocalId;
    }

    public void setProductLocalId(Long productLocalId) {
        this.productLocalId = productLocalId;
    }

    public Long getProductServerId() {
        return productServerId;
    }

    public void setProductServerId(Long productServerId) {
        this.productServerId = productServerId;
    }

    public int getQuantityTotal() {
        return quantityTotal;
    }

    /**
     * Each quantity change marks dirty, even when the same value is set again.
     */
    public void setQuantityTotal(int quantityTotal) {
        this.quantityTotal = quantityTotal;
        markDirty();
    }

    public int getQuantityAvailable() {
        return quantityAvailable;
    }

    public void setQuantityAvailable(int quantityAvailable) {
        this.quantityAvailable = quantityAvailable;
        markDirty();
    }

    public OffsetDateTime getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(OffsetDateTime updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public ClientEntityRef getClientRef() {
        return clientRef;
    }

    public void setClientRef(ClientEntityRef clientRef) {
        this.clientRef = clientRef;
    }

    @Override
    public String getSyncError() {
        return syncError;
    }

    @Override
    public ConflictState getConflictState() {
        // Blank text counts as no conflict here, giving NONE; otherwise dirty picks RETRYING over
        // BLOCKING.
        if (conflictType == null || conflictType.isBlank()) {
            return ConflictState.NONE;
        }
        if (dirty) {
            return ConflictState.RETRYING;
        }
        return ConflictState.BLOCKING;
    }

    public void setSyncError(String syncError) {
        this.syncError = syncError;
    }

    @Override
    public ConflictType getConflictType() {
        if (conflictType == null || conflictType.isBlank()) {
            return null;
        }
        // valueOf is called directly, so text that is not an exact ConflictType name throws
        // IllegalArgumentException instead of mapping to a fallback.
        return ConflictType.valueOf(conflictType);
    }

    public void setConflictType(String conflictType) {
        this.conflictType = conflictType;
    }

    /**
     * Clears dirty and the conflict together, whereas clearSyncProblem below clears only the
     * conflict and keeps dirty.
     */
    public void resolveConflictAcceptServer() {
        dirty = false;
        syncError = null;
        conflictType = null;
    }

    public void clearSyncProblem() {
        syncError = null;
        conflictType = null;
    }

    public void markDirty() {
        dirty = true;
    }


}
