/*
 * Static holder for the product and product-unit repositories used while mapping sync data.
 * Lookups by local id are strict: a null id throws IllegalArgumentException and a missing row
 * throws IllegalStateException, so callers never get null. Lookups by server id are lenient and
 * return null for a null id, or whatever the repository finds. RentalSyncContext delegates its
 * product and unit lookups here, so this context must also be initialized for rental mapping.
 */
package at.ralrimex.core.sync.context;

import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.repo.interfaces.ProductLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductUnitLocalRepository;

public final class ProductSyncContext {

    private static ProductLocalRepository productRepo;
    private static ProductUnitLocalRepository productUnitRepo;

    private ProductSyncContext() {}

    // Static init for the product lookups
    public static void init(ProductLocalRepository repo, ProductUnitLocalRepository unitRepo) {
        if (repo == null) throw new IllegalArgumentException("productRepo must not be null");
        productRepo = repo;

        if (unitRepo == null) throw new IllegalArgumentException("productUnitRepo must not be null");
        productUnitRepo = unitRepo;
    }

    // Product by localId
    public static ProductLocal requireProductByLocalId(Long localId) {
        if (localId == null) throw new IllegalArgumentException("localId must not be null");
        if (productRepo == null) {
            throw new IllegalStateException(
                    "ProductSyncContext not initialized. " +
                            "Call ProductSyncContext.init(...) before sync mapping."
            );
        }

        ProductLocal product = productRepo.findByLocalId(localId);
        if (product == null) {
            throw new IllegalStateException("No ProductLocal found for localId=" + localId);
        }
        return product;
    }

    // ProductUnit by localId
    public static ProductUnitLocal requireUnitByLocalId(Long productUnitLocalId) {
        if (productUnitLocalId == null) throw new IllegalArgumentException("productUnitLocalId must not be null");
        if (productUnitRepo == null) {
            throw new IllegalStateException(
                    "ProductSyncContext not initialized. Call ProductSyncContext.init(...) before sync mapping."
            );
        }

        ProductUnitLocal unit = productUnitRepo.findByLocalId(productUnitLocalId);
        if (unit == null) {
            throw new IllegalStateException("No ProductUnitLocal found for localId=" + productUnitLocalId);
        }
        return unit;
    }

    // Optional helpers
    public static ProductLocal findProductByServerId(Long serverId) {
        // A null server id returns null without consulting the repository or the initialization
        // state.
        if (serverId == null) return null;
        if (productRepo == null) {
            throw new IllegalStateException("ProductSyncContext not initialized. Call ProductSyncContext.init(...) before sync mapping.");
        }
        return productRepo.findByServerId(serverId);
    }

    public static ProductUnitLocal findUnitByServerId(Long serverId) {
        if (serverId == null) return null;
        if (productUnitRepo == null) {
            throw new IllegalStateException("ProductSyncContext not initialized. Call ProductSyncContext.init(...) before sync mapping.");
        }
        return productUnitRepo.findByServerId(serverId);
    }

    /**
     * After this, lookups with a non-null id throw IllegalStateException until init runs again,
     * and that includes those RentalSyncContext delegates here.
     */
    public static void clear() {
        productRepo = null;
        productUnitRepo = null;
    }
}
