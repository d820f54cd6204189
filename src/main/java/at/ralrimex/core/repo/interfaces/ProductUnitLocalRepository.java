/*
 * Declares storage for product units: dirty and conflict lookups, lookups by server id, serial
 * number, client reference and local id, per-product listing and counts, soft and hard delete, and
 * a per-product status reconcile step.
 */
package at.ralrimex.core.repo.interfaces;

import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.domain.identity.ClientEntityRef;

import java.util.List;

public interface ProductUnitLocalRepository {
    /* =========================
     * Sync / Dirty
     * ========================= */
    List<ProductUnitLocal> findDirty();
    ProductUnitLocal findByServerId(Long productUnitServerId);
    ProductUnitLocal findBySerialNo(String serialNo);
    /**
     * Takes a primitive long, unlike the count methods; passing a null Long here throws
     * NullPointerException on unboxing at the call site.
     */
    List<ProductUnitLocal> findByProductLocalId(long productLocalId);
    ProductUnitLocal insert(ProductUnitLocal unit);

    void update(ProductUnitLocal unit);

    void markDeleted(long localId);

    void markClean(ProductUnitLocal unit);

    // =========================
    // Konflikt-Handling
    // =========================
    ProductUnitLocal findByClientRef(ClientEntityRef clientEntityRef);

    void deleteHard(Long localId);

    ProductUnitLocal findByLocalId(Long localId);

    /**
     * InventoryReconciliationService uses this count as the total and
     * countAvailableByProductLocalId as the available quantity of a serialized product.
     */
    int countByProductLocalId(Long productLocalId);

    int countAvailableByProductLocalId(Long productLocalId);

    void reconcileUnitStatusFromLedger(Long productLocalId);

    List<ProductUnitLocal> findAll();
}
