/*
 * Holds one catalogue product's row state on the client: local and server ids, a write-once
 * ClientEntityRef, a string status, and the sync bookkeeping read through ConflictAware. getDomain
 * builds a Product lazily and caches it. Every setter of a field that feeds that Product drops the
 * cache so the next call rebuilds it, and content setters also mark the record dirty. withDomain
 * works the other way, taking the id and client ref from a given Product and caching it. The
 * conflict methods pair conflictType with dirty to decide whether a conflict is retrying or
 * blocking.
 */
package at.ralrimex.core.models;

import at.ralrimex.core.sync.conflict.ConflictAware;
import at.ralrimex.core.sync.conflict.ConflictState;
import at.ralrimex.core.sync.conflict.EntityKind;
import at.ralrimex.domain.catalog.enums.ProductStatus;
import at.ralrimex.domain.catalog.models.Category;
import at.ralrimex.domain.catalog.models.Product;
import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.sync.kernel.ConflictType;

import java.time.OffsetDateTime;
import java.util.Objects;

public class ProductLocal implements ConflictAware {

    private Long localId;
    private Long serverId;

    private ClientEntityRef clientRef;

    private String name;
    private String description;

    private Long categoryId;
    private String categoryName;

    private String status;

    private boolean serialized;
    private String barcode;

    private OffsetDateTime updatedAt;
    private Integer version = 0;

    private boolean dirty = true;
    private boolean deleted = false;

    private String syncError;
    private String conflictType;

    /**
     * Transient cache, filled by getDomain or withDomain and cleared by invalidateDomainCache.
     */
    private transient Product domainProduct;

    public ProductLocal() {
    }

    public ProductLocal(
            Long localId,
            Long serverId,
            String name,
            String description,
            Long categoryId,
            String categoryName,
            String status,
            boolean serialized,
            String barcode,
            OffsetDateTime updatedAt,
            Integer version,
            boolean dirty,
            boolean deleted
    ) {
        this.localId = localId;
        this.serverId = serverId;
        this.name = name;
        this.description = description;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        // A null status becomes ACTIVE and a null version becomes 0. This constructor does not set
        // clientRef, so it stays null.
        this.status = status != null ? status : ProductStatus.ACTIVE.name();
        this.serialized = serialized;
        this.barcode = barcode;
        this.updatedAt = updatedAt;
        this.version = version != null ? version : 0;
        this.dirty = dirty;
        this.deleted = deleted;
    }

    public static ProductLocal newLocal(
            String name,
            String description,
            boolean serialized,
            Long categoryId,
            String categoryName,
            String barcode
    ) {
        ProductLocal product = new ProductLocal(
                null,
                null,
                name,
                description,
                categoryId,
                categoryName,
                ProductStatus.ACTIVE.name(),
                serialized,
                barcode,
                OffsetDateTime.now(),
                0,
                true,
                false
        );
        // This works because the constructor leaves clientRef null, which the write-once guard in
        // setClientRef requires.
        product.setClientRef(ClientEntityRef.random());
        return product;
    }

    private void invalidateDomainCache() {
        this.domainProduct = null;
    }

    public Product getDomain() {
        if (domainProduct == null) {
            // Conversion needs a client ref; a record built by the constructor alone has none
            // until setClientRef or withDomain supplies one.
            Objects.requireNonNull(clientRef, "clientRef must not be null");

            Category category = null;
            // A category is built when there is an id or a non-blank name: id null with name "  "
            // gives no category, while id 3 with a null name gives one.
            if (categoryId != null || (categoryName != null && !categoryName.isBlank())) {
                category = Category.ofBasic(categoryId, categoryName);
            }

            // The deleted flag wins over the stored status, so a deleted product with status
            // "ACTIVE" converts as DELETED.
            ProductStatus statusEnum = deleted ? ProductStatus.DELETED : parseProductStatus(status);

            domainProduct = Product.ofFull(
                    serverId,
                    clientRef,
                    name,
                    description,
                    category,
                    statusEnum,
                    serialized,
                    barcode,
                    null,
                    updatedAt,
                    version != null ? version : 0
            );
        }
        return domainProduct;
    }

    /**
     * Sets serverId and clientRef straight from the domain object, overriding the write-once
     * guard, and keeps the given Product as the cache without rebuilding it.
     */
    public ProductLocal withDomain(Product domain) {
        Objects.requireNonNull(domain);
        this.domainProduct = domain;
        this.serverId = domain.getId();
        this.clientRef = domain.getClientRef();
        return this;
    }

    private static ProductStatus parseProductStatus(String raw) {
        if (raw == null || raw.isBlank()) {
            return ProductStatus.ACTIVE;
        }
        try {
            // Trims and upper-cases, so " active " maps to ACTIVE; null, blank or unknown text
            // also yields ACTIVE.
            return ProductStatus.valueOf(raw.trim().toUpperCase());
        } catch (Exception ignored) {
            return ProductStatus.ACTIVE;
        }
    }

    /**
     * Changes status without marking dirty, unlike setStatus, but still drops the cached Product.
     */
    public void applyServerStatus(String status) {
        this.status = status;
        invalidateDomainCache();
    }

    public void markDirty() {
        this.dirty = true;
    }

    /**
     * Marks dirty and drops the cache so getDomain reports DELETED; the status text itself is left
     * unchanged.
     */
    public void markDeleted() {
        this.deleted = true;
        this.dirty = true;
        invalidateDomainCache();
    }

    public void markSynced() {
        this.dirty = false;
        this.syncError = null;
        this.conflictType = null;
    }

    /**
     * dirty false with a conflict set gives BLOCKING; the retryable variant below keeps dirty true
     * and gives RETRYING.
     */
    public void markTerminalConflict(String reason, String details) {
        this.dirty = false;
        this.syncError = details;
        this.conflictType = reason;
    }

    public void markRetryableConflict(String reason, String details) {
        this.dirty = true;
        this.syncError = details;
        this.conflictType = reason;
    }

    @Override
    public boolean hasConflict() {
        // Any non-null value counts, including blank text, for which getConflictType returns null.
        return this.conflictType != null;
    }

    public void resolveConflictAcceptServer() {
        this.dirty = false;
        this.syncError = null;
        this.conflictType = null;
    }

    @Override
    public ConflictState getConflictState() {
        if (conflictType == null) {
            return ConflictState.NONE;
        }
        return dirty ? ConflictState.RETRYING : ConflictState.BLOCKING;
    }

    @Override
    public boolean canRename() {
        // True only when the stored conflict maps to DUPLICATE_NAME; unknown text maps to
        // UNEXPECTED_ERROR and so returns false.
        return ConflictType.DUPLICATE_NAME.equals(getConflictType());
    }

    @Override
    public boolean canDiscardLocal() {
        // Delegates to isTerminalConflict, inherited from ConflictAware.
        return isTerminalConflict();
    }

    @Override
    public boolean canRetryLater() {
        // False when there is no conflict, even if the record is dirty.
        return getConflictState() == ConflictState.RETRYING;
    }


    public boolean needsSync() {
        return dirty;
    }

    public boolean isNewOnClientOnly() {
        // Stays true until a server id arrives through setServerId, withDomain or the full
        // constructor.
        return serverId == null;
    }

    @Override
    public EntityKind getEntityKind() {
        return EntityKind.PRODUCT;
    }

    @Override
    public String getDisplayName() {
        return name != null ? name : "(unnamed product)";
    }

    @Override
    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long id) {
        this.localId = id;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long id) {
        this.serverId = id;
        invalidateDomainCache();
    }

    public ClientEntityRef getClientRef() {
        return clientRef;
    }

    public void setClientRef(ClientEntityRef ref) {
        // Write-once: later calls are ignored without error.
        if (this.clientRef != null) return;
        this.clientRef = ref;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
        markDirty();
        invalidateDomainCache();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
        markDirty();
        invalidateDomainCache();
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long value) {
        this.categoryId = value;
        markDirty();
        invalidateDomainCache();
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String value) {
        this.categoryName = value;
        markDirty();
        invalidateDomainCache();
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
        markDirty();
        invalidateDomainCache();
    }

    public boolean isSerialized() {
        return serialized;
    }

    public void setSerialized(boolean value) {
        this.serialized = value;
        markDirty();
        invalidateDomainCache();
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String value) {
        this.barcode = value;
        markDirty();
        invalidateDomainCache();
    }

    public OffsetDateTime getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(OffsetDateTime value) {
        // Timestamp and version setters drop the cache but do not mark dirty.
        this.updatedAt = value;
        invalidateDomainCache();
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer value) {
        // A null value is stored as 0.
        this.version = value != null ? value : 0;
        invalidateDomainCache();
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDirty(boolean dirty) {
        // Does not drop the cache, since dirty is not part of the built Product.
        this.dirty = dirty;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
        invalidateDomainCache();
    }

    @Override
    public String getSyncError() {
        return syncError;
    }

    @Override
    public Integer getLocalVersion() {
        return version;
    }

    @Override
    public Integer getServerVersion() {
        // No separate server version is stored
        return null;
    }

    public void setSyncError(String value) {
        this.syncError = value;
    }

    @Override
    public ConflictType getConflictType() {
        if (conflictType == null || conflictType.isBlank()) {
            return null;
        }
        try {
            return ConflictType.valueOf(conflictType);
        } catch (Exception e) {
            return ConflictType.UNEXPECTED_ERROR;
        }
    }

    public void setConflictType(String value) {
        this.conflictType = value;
    }

    public void clearSyncProblem() {
        this.syncError = null;
        this.conflictType = null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Identity is localId alone, so two records not yet persisted (both localId null) are
        // equal and hash alike, and differences in serverId or content are ignored.
        if (!(o instanceof ProductLocal that)) return false;
        return Objects.equals(localId, that.localId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(localId);
    }

    @Override
    public String toString() {
        return "ProductLocal{" +
                "localId=" + localId +
                ", serverId=" + serverId +
                ", name='" + name + '\'' +
                ", status='" + status + '\'' +
                ", serialized=" + serialized +
                ", dirty=" + dirty +
                ", deleted=" + deleted +
                '}';
    }
}
