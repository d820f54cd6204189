package at.ralrimex.core.sync.mapper;

import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.sync.context.ProductSyncContext;
import at.ralrimex.domain.catalog.enums.ProductStatus;
import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.inventory.enums.ProductUnitCondition;
import at.ralrimex.domain.inventory.enums.ProductUnitStatus;
import at.ralrimex.domain.inventory.models.ProductUnit;
import at.ralrimex.domain.sync.kernel.SyncOperation;
import at.ralrimex.domain.sync.payload.catalog.ProductSyncData;
import at.ralrimex.domain.sync.payload.catalog.ProductSyncMutation;
import at.ralrimex.domain.sync.payload.inventory.ProductUnitSyncData;
import at.ralrimex.domain.sync.payload.inventory.ProductUnitSyncMutation;

import java.time.OffsetDateTime;

/**
 * Mapper between local {@link ProductLocal}/{@link ProductUnitLocal} and the sync
 * boundary types.
 *
 *  - toMutation()            → CREATE or UPDATE by clientRef, DELETE by serverId
 *  - toUnitMutation()        → units reference the product by serverId if available,
 *                              otherwise by clientRef of the parent product
 *  - fromSyncData()          → full local entity from server snapshot
 *  - applyRemoteToLocal()    → update existing local entity in place
 *  - unitFromSyncData()      → new ProductUnitLocal from server snapshot
 *  - toDomainUnit()          → ProductUnit domain model from server snapshot
 */
public final class ProductSyncDataMapper {

    /**
     * Only static methods; instances are never created.
     */
    private ProductSyncDataMapper() {
        /* static utility */
    }

    /* =========================================================
       Local → server DTO
       ========================================================= */

    /**
     * Build a server {@link ProductSyncMutation} from a local product record.
     * Returns {@code null} if no mutation is required.
     */
    public static ProductSyncMutation toMutation(ProductLocal local) {
        // Both guards run before the deleted check, so even a never-synced deleted product without
        // clientRef throws IllegalStateException instead of returning null.
        requireLocal(local);
        requireClientRef(local);

        // A product deleted before it ever reached the server has nothing to remove there, so no
        // mutation is built; callers must treat null as "skip".
        if (local.isDeleted() && local.getServerId() == null) {
            return null;
        }

        // Cannot be null here: the deleted-without-serverId case has already returned, leaving
        // DELETE, CREATE or UPDATE.
        SyncOperation op = determineOperation(local.isDeleted(), local.getServerId());

        if (op == SyncOperation.DELETE) {
            // Always passes at this point, because a deleted product without serverId returned
            // above.
            requireServerId(local);
            return ProductSyncMutation.delete(
                    local.getClientRef(),
                    local.getServerId(),
                    local.getUpdatedAt(),
                    local.getVersion()
            );
        }

        // CREATE and UPDATE share one payload; for CREATE the serverId argument is null.
        return new ProductSyncMutation(
                local.getClientRef(),
                local.getServerId(),
                op,
                local.getName(),
                local.getDescription(),
                local.getCategoryId(),
                local.getCategoryName(),
                local.getStatus(),
                local.isSerialized(),
                local.getBarcode(),
                local.getUpdatedAt(),
                local.getVersion()
        );
    }


    /**
     * Build a server {@link ProductUnitSyncMutation} from a local unit record.
     * Units always reference product by serverId if available, otherwise by clientRef.
     * Returns {@code null} if no mutation is required.
     */
    public static ProductUnitSyncMutation toUnitMutation(ProductUnitLocal local) {
        requireLocal(local);
        requireClientRef(local);

        // Same skip rule as for products: a unit deleted locally before its first push produces no
        // mutation.
        if (local.isDeleted() && local.getServerId() == null) {
            return null;
        }

        SyncOperation op = determineOperation(local.isDeleted(), local.getServerId());

        if (op == SyncOperation.DELETE) {
            requireServerId(local);
            return ProductUnitSyncMutation.delete(
                    local.getClientRef(),
                    local.getServerId(),
                    local.getProductServerId(),
                    local.getUpdatedAt(),
                    local.getVersion()
            );
        }

        // Exactly one parent reference ends up set: the product serverId when known, otherwise the
        // parent's clientRef, which must then exist or IllegalStateException is thrown.
        ClientEntityRef productClientRef = null;
        if (local.getProductServerId() == null) {
            // The parent product has no serverId yet, so it is referenced by its clientRef.
            ProductLocal parent = ProductSyncContext.requireProductByLocalId(local.getProductLocalId());
            requireClientRef(parent);
            productClientRef = parent.getClientRef();
        }

        // Status and condition must be non-null here; their enum names are sent as plain strings.
        return new ProductUnitSyncMutation(
                local.getClientRef(),
                local.getServerId(),
                local.getProductServerId(), // Pass Server ID if available
                productClientRef,           // Pass Client Ref if Server ID is missing
                op,
                local.getSerialNo(),
                local.getBarcode(),
                local.getStatus().name(),
                local.getCondition().name(),
                local.getNotes(),
                local.getUpdatedAt(),
                local.getVersion()
        );
    }

    /**
     * Deletion takes precedence over identity. Example: (true, 42) gives DELETE, (false, null)
     * gives CREATE, (false, 42) gives UPDATE. This never returns null, so callers check
     * deleted-without-serverId themselves.
     */
    private static SyncOperation determineOperation(boolean deleted, Long serverId) {
        if (deleted) {
            return SyncOperation.DELETE;
        }
        if (serverId == null) {
            return SyncOperation.CREATE;
        }
        return SyncOperation.UPDATE;
    }

    /* =========================================================
       Server snapshot → Local (pull phase)
       ========================================================= */

    /**
     * Build a new {@link ProductLocal} from a server snapshot ({@link ProductSyncData}).
     * Starts with {@code localId = null} (insert); marks the entity as synced.
     */
    public static ProductLocal fromSyncData(ProductSyncData remote) {
        // No localId yet, so persisting the result inserts a new row.
        ProductLocal local = new ProductLocal();
        local.setLocalId(null);
        local.setServerId(remote.id());
        local.setName(remote.name());
        local.setDescription(remote.description());
        // Map categoryId from the server snapshot.
        local.setCategoryId(remote.categoryId());
        local.setCategoryName(remote.categoryName());
        // Unknown, empty or missing status strings fall back to ACTIVE before being handed over by
        // name.
        local.applyServerStatus(parseProductStatus(remote.status()).name());
        local.setSerialized(remote.serialized());
        // A missing server timestamp is replaced by the current time, and a missing version by 0.
        local.setUpdatedAt(orNow(remote.updatedAt()));
        local.setVersion(nvl(remote.version(), 0));
        local.markSynced();
        return local;
    }

    /**
     * Apply a server snapshot to an existing local {@link ProductLocal} in-place.
     * Preserves local identity (localId). Marks entity as synced.
     */
    public static void applyRemoteToLocal(ProductSyncData remote, ProductLocal local) {
        // Don't overwrite a locally-deleted product; its DELETE is pending upload.
        if (local.isDeleted()) {
            return;
        }

        // Every server-owned field is overwritten, including serverId and nullable text fields
        // such as description.
        local.setServerId(remote.id());
        local.setName(remote.name());
        local.setDescription(remote.description());
        // Map categoryId from the server snapshot to the local entity.
        local.setCategoryId(remote.categoryId());
        local.setCategoryName(remote.categoryName());

        local.applyServerStatus(remote.status());
        local.setSerialized(remote.serialized());
        local.setUpdatedAt(orNow(remote.updatedAt()));
        local.setVersion(nvl(remote.version(), 0));
        // Keep a conflict until the user resolves it (as rentals and orders do).
        if (local.hasConflict()) {
            // Only the dirty flag is cleared, so the conflict stays visible until resolved.
            local.setDirty(false);
        } else {
            local.markSynced();
        }
    }

    /**
     * Build a new {@link ProductUnitLocal} from a server snapshot.
     *
     * @param remote          server DTO
     * @param productServerId server ID of the parent product
     * @param productLocalId  local ID of the parent product
     */
    public static ProductUnitLocal unitFromSyncData(ProductUnitSyncData remote, Long productServerId, Long productLocalId) {
        // Parent links come from the arguments, not from the snapshot, so the caller decides which
        // local product owns the unit.
        ProductUnitLocal unit = new ProductUnitLocal();
        unit.setLocalId(null);
        unit.setServerId(remote.id());
        unit.setProductServerId(productServerId);
        unit.setProductLocalId(productLocalId);
        unit.setSerialNo(remote.serialNo());
        unit.setBarcode(remote.barcode());
        // Status and condition strings are parsed with AVAILABLE and GOOD as fallbacks.
        unit.setStatus(parseUnitStatus(remote.status()));
        unit.setCondition(parseUnitCondition(remote.condition()));
        unit.setNotes(remote.notes());
        unit.setUpdatedAt(remote.updatedAt());
        unit.setVersion(nvl(remote.version(), 0));
        unit.markSynced();
        return unit;
    }

    /**
     * Apply a server snapshot to an existing local {@link ProductUnitLocal} in-place.
     */
    public static void applyRemoteToLocal(ProductUnitSyncData remote, ProductUnitLocal local,
                                          Long productServerId, Long productLocalId) {
        // A locally deleted unit keeps its state so its pending DELETE is not lost.
        if (local.isDeleted()) {
            return;
        }

        local.setServerId(remote.id());
        // Both parent ids are overwritten from the arguments, even with null.
        local.setProductServerId(productServerId);
        local.setProductLocalId(productLocalId);
        local.setSerialNo(remote.serialNo());
        local.setBarcode(remote.barcode());
        local.setStatus(parseUnitStatus(remote.status()));
        local.setCondition(parseUnitCondition(remote.condition()));
        local.setNotes(remote.notes());
        local.setUpdatedAt(remote.updatedAt());
        local.setVersion(nvl(remote.version(), 0));
        local.markSynced();
    }

    /* =========================================================
       ProductUnitSyncData (server DTO) → ProductUnit (domain model)
       ========================================================= */

    /**
     * Convert a server {@link ProductUnitSyncData} DTO into a {@link ProductUnit} domain model.
     *
     * Status and condition strings are parsed into enums with defaults;
     * a missing version becomes 0.
     *
     * @param data      server-provided sync snapshot
     * @param productId ID of the parent product
     * @return a populated {@link ProductUnit}
     */
    public static ProductUnit toDomainUnit(ProductUnitSyncData data, Long productId) {
        // The product id comes from the argument, not from the snapshot.
        return ProductUnit.ofFull(
                data.id(),
                data.clientRef(),
                productId,
                data.locationId(),
                data.serialNo(),
                data.barcode(),
                parseUnitCondition(data.condition()),
                parseUnitStatus(data.status()),
                data.notes(),
                data.updatedAt(),
                data.version() != null ? data.version() : 0
        );
    }

    /* =========================================================
       Guards & helpers
       ========================================================= */

    private static void requireLocal(Object entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Local entity must not be null");
        }
    }

    private static void requireClientRef(ProductLocal product) {
        if (product.getClientRef() == null) {
            throw new IllegalStateException("Missing clientRef");
        }
    }

    private static void requireClientRef(ProductUnitLocal unit) {
        if (unit.getClientRef() == null) {
            throw new IllegalStateException("Missing clientRef");
        }
    }

    private static void requireServerId(ProductLocal product) {
        if (product.getServerId() == null) {
            throw new IllegalStateException("DELETE requires serverId");
        }
    }

    private static void requireServerId(ProductUnitLocal unit) {
        if (unit.getServerId() == null) {
            throw new IllegalStateException("DELETE requires serverId");
        }
    }

    /**
     * Uses the system clock at mapping time, so two calls on the same snapshot can yield different
     * values.
     */
    private static OffsetDateTime orNow(OffsetDateTime t) {
        return t != null ? t : OffsetDateTime.now();
    }

    /**
     * Example: nvl(null, 0) is 0, nvl(7, 0) is 7.
     */
    private static int nvl(Integer v, int defaultVal) {
        return v != null ? v : defaultVal;
    }

    /**
     * Case-insensitive: "active" and "ACTIVE" both give ACTIVE. Null, empty or unknown values also
     * give ACTIVE, because valueOf throws IllegalArgumentException and every exception is caught.
     */
    private static ProductStatus parseProductStatus(String s) {
        try {
            return s != null ? ProductStatus.valueOf(s.toUpperCase()) : ProductStatus.ACTIVE;
        } catch (Exception e) {
            return ProductStatus.ACTIVE;
        }
    }

    /**
     * Same lenient parsing as product status, falling back to AVAILABLE.
     */
    private static ProductUnitStatus parseUnitStatus(String s) {
        try {
            return s != null ? ProductUnitStatus.valueOf(s.toUpperCase()) : ProductUnitStatus.AVAILABLE;
        } catch (Exception e) {
            return ProductUnitStatus.AVAILABLE;
        }
    }

    /**
     * Same lenient parsing, falling back to GOOD.
     */
    private static ProductUnitCondition parseUnitCondition(String s) {
        try {
            return s != null ? ProductUnitCondition.valueOf(s.toUpperCase()) : ProductUnitCondition.GOOD;
        } catch (Exception e) {
            return ProductUnitCondition.GOOD;
        }
    }
}
