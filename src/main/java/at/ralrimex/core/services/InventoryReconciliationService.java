/*
 * Recomputes per-product inventory projection rows from product and unit records. Each public
 * entry point picks non-deleted products: all of them, one by local id, or those owning given
 * units. Each chosen product goes through one internal step that upserts its projection row and,
 * for serialized products only, sets its totals from unit counts. Every entry point except
 * rebuildProjectionForProductInExistingTx wraps its work in a single tx.inTxVoid call.
 */
package at.ralrimex.core.services;

import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.repo.interfaces.ProductInventoryLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductUnitLocalRepository;
import at.ralrimex.core.tx.TxManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * InventoryReconciliationService
 *
 * Rebuilds ProductInventoryLocal projections from local facts:
 * - products
 * - product units
 */
public class InventoryReconciliationService {

    private final ProductLocalRepository productRepo;
    private final ProductUnitLocalRepository unitRepo;
    private final ProductInventoryLocalRepository inventoryRepo;
    private final TxManager tx;

    public InventoryReconciliationService(
            ProductLocalRepository productRepo,
            ProductUnitLocalRepository unitRepo,
            ProductInventoryLocalRepository inventoryRepo,
            TxManager tx
    ) {
        // No null checks are made here, so a null dependency only fails when a method first uses
        // it.
        this.productRepo = productRepo;
        this.unitRepo = unitRepo;
        this.inventoryRepo = inventoryRepo;
        this.tx = tx;
    }

    // ------------------------------------------------------------------------
    // PUBLIC APIS
    // ------------------------------------------------------------------------

    public void rebuildProjectionForAllProducts() {
        tx.inTxVoid(() -> {
            // Asks filter for every product with sort key "local_id"; deleted products are skipped
            // in the loop rather than by the query.
            List<ProductLocal> products = productRepo.filter(null, null, null, "local_id");
            for (var product : products) {
                if (product.isDeleted()) continue;
                rebuildProjectionForProductInternal(product);
            }
        });
    }

    public void rebuildProjectionForProduct(Long productLocalId) {
        tx.inTxVoid(() -> {
            var product = productRepo.findByLocalId(productLocalId);
            if (product == null || product.isDeleted()) return;

            rebuildProjectionForProductInternal(product);
        });
    }

    /**
     * Same as rebuildProjectionForProduct, but runs inside the caller's transaction.
     */
    public void rebuildProjectionForProductInExistingTx(Long productLocalId) {
        var product = productRepo.findByLocalId(productLocalId);
        if (product == null || product.isDeleted()) return;

        rebuildProjectionForProductInternal(product);
    }

    /**
     * Reconcile projections for the products of a set of units.
     * Deleted or unknown units are skipped.
     */
    public void rebuildProjectionForUnits(Set<Long> unitLocalIds) {
        // A null set throws NullPointerException at the loop, inside the transaction.
        tx.inTxVoid(() -> {
            // Collecting product ids first means each product is rebuilt once, e.g. units 5, 6 and
            // 7 of product 2 trigger a single rebuild.
            Set<Long> affectedProducts = new HashSet<>();

            for (Long unitLocalId : unitLocalIds) {
                ProductUnitLocal unit = unitRepo.findByLocalId(unitLocalId);
                if (unit==null || unit.isDeleted()) continue;

                Long productLocalId = unit.getProductLocalId();
                // Units without a product id contribute nothing.
                if (productLocalId != null) {
                    affectedProducts.add(productLocalId);
                }
            }

            for (Long productLocalId : affectedProducts) {
                var product = productRepo.findByLocalId(productLocalId);
                if (product == null || product.isDeleted()) continue;

                rebuildProjectionForProductInternal(product);
            }
        });
    }

    // ------------------------------------------------------------------------
    // INTERNAL
    // ------------------------------------------------------------------------

    private void rebuildProjectionForProductInternal(ProductLocal product) {
        Long productLocalId = product.getLocalId();

        // Ensure projection row exists
        inventoryRepo.upsertForProduct(productLocalId, product.getServerId());

        // Non-serialized products get only the upsert; their stored quantities are not changed
        // here.
        if (product.isSerialized()) {
            // --------------------------------------------------------------
            // SERIALIZED
            // totalQuantity and availableQuantity come from the unit counts
            // --------------------------------------------------------------
            int total = unitRepo.countByProductLocalId(productLocalId);
            // Example: a serialized product with 10 units, 7 of them available, gets total 10 and
            // available 7; both are recounted from units each time, not adjusted by deltas.
            int available = unitRepo.countAvailableByProductLocalId(productLocalId);

            inventoryRepo.setTotals(productLocalId, total, available);
        }

    }
}
