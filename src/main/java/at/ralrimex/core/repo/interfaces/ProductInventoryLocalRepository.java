/*
 * Declares storage for per-product inventory projection rows. InventoryReconciliationService calls
 * upsertForProduct and then setTotals with absolute quantities. The two delta methods take a
 * signed change instead, and upsertFromServer, markClean and findConflicts serve the sync side.
 */
package at.ralrimex.core.repo.interfaces;

import at.ralrimex.core.models.ProductInventoryLocal;
import at.ralrimex.domain.sync.payload.inventory.InventoryBalanceSyncData;

import java.util.List;

public interface ProductInventoryLocalRepository {

    ProductInventoryLocal findByProductLocalId(Long productLocalId);

    ProductInventoryLocal upsertForProduct(
            Long productLocalId,
            Long productServerId
    );
    void applyStructuralDelta(Long productLocalId, int delta);

    void applyAvailabilityDelta(Long productLocalId, int delta);

    void setTotals(
            Long productLocalId,
            int totalQuantity,
            int availableQuantity
    );

    ProductInventoryLocal findByProductServerId(Long productServerId);

    void upsertFromServer(InventoryBalanceSyncData data);

    void markClean(Long productLocalId);

    List<ProductInventoryLocal> findConflicts();

    void update(ProductInventoryLocal inv);

    List<ProductInventoryLocal> findAll();

}
