/*
 * Declares storage for local products: per-scope last-sync timestamps (findMaxUpdatedAt is
 * deprecated), dirty and conflict lookups, insert and update, counts, category names, a filtered
 * listing, soft and hard delete, and lookups by local id, server id and client reference.
 */
package at.ralrimex.core.repo.interfaces;

import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.domain.identity.ClientEntityRef;

import java.time.OffsetDateTime;
import java.util.List;

public interface ProductLocalRepository {

    @Deprecated
    OffsetDateTime findMaxUpdatedAt();

    OffsetDateTime getLastSyncAt(String scope);

    void setLastSyncAt(String scope, OffsetDateTime ts);

    List<ProductLocal> findDirty();

    ProductLocal findByServerId(Long serverId);

    ProductLocal findByClientRef(ClientEntityRef clientRef);

    ProductLocal insert(ProductLocal product);

    void update(ProductLocal product);

    long count();

    long countAvailable();

    List<String> getAllCategories();

    /**
     * InventoryReconciliationService passes null for search, category and status with sort key
     * "local_id" to get every product, and skips deleted ones itself.
     */
    List<ProductLocal> filter(
            String search,
            String category,
            String status,
            String sort
    );

    void markDeleted(long localId);

    void markClean(ProductLocal product);

    ProductLocal findByLocalId(Long localId);

    void deleteHard(Long localId);

    List<ProductLocal> findConflicts();

    List<ProductLocal> findAll();
}
