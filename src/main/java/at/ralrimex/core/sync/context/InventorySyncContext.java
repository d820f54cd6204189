/*
 * Gives sync mapping code static access to five repositories: inventory transactions, per-product
 * balances, products, units and rentals. init validates and installs all five at once, and clear
 * nulls them all. ensureInitialized treats the context as ready only when every field is set, so
 * any lookup before init or after clear throws IllegalStateException. The require methods turn a
 * missing row into an exception, while the find methods return null for a null server id and pass
 * through the repository result otherwise.
 */
package at.ralrimex.core.sync.context;

import at.ralrimex.core.models.InventoryTxnLocal;
import at.ralrimex.core.models.ProductInventoryLocal;
import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.models.RentalLocal;
import at.ralrimex.core.repo.interfaces.InventoryTxnLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductInventoryLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductUnitLocalRepository;
import at.ralrimex.core.repo.interfaces.RentalLocalRepository;

public final class InventorySyncContext {

    /**
     * Each field stays null until init and returns to null on clear; all callers of this class
     * share the same values.
     */
    private static InventoryTxnLocalRepository txnRepo;
    private static ProductInventoryLocalRepository balanceRepo;
    private static ProductLocalRepository productRepo;
    private static ProductUnitLocalRepository unitRepo;
    private static RentalLocalRepository rentalRepo;

    private InventorySyncContext() {}

    public static void init(
            InventoryTxnLocalRepository inventoryTxnLocalRepository,
            ProductInventoryLocalRepository productInventoryLocalRepository,
            ProductLocalRepository productLocalRepository,
            ProductUnitLocalRepository productUnitLocalRepository,
            RentalLocalRepository rentalLocalRepository
    ) {
        // All five arguments are checked before any field is assigned, so a failing call leaves
        // the previous repositories untouched.
        if (inventoryTxnLocalRepository == null) throw new IllegalArgumentException("txnRepository must not be null");
        if (productInventoryLocalRepository == null) throw new IllegalArgumentException("productInventoryRepository must not be null");
        if (productLocalRepository == null) throw new IllegalArgumentException("productLocalRepository must not be null");
        if (productUnitLocalRepository == null) throw new IllegalArgumentException("productUnitLocalRepository must not be null");
        if (rentalLocalRepository == null) throw new IllegalArgumentException("rentalLocalRepository must not be null");

        txnRepo = inventoryTxnLocalRepository;
        balanceRepo = productInventoryLocalRepository;
        productRepo = productLocalRepository;
        unitRepo = productUnitLocalRepository;
        rentalRepo = rentalLocalRepository;
    }

    // --- Lookups ---

    public static InventoryTxnLocal requireTxnByLocalId(Long localId) {
        // In this class the initialization check runs before the null-argument check in every
        // lookup, so an uninitialized context reports IllegalStateException even for a null id.
        ensureInitialized();
        if (localId == null) throw new IllegalArgumentException("localId must not be null");

        InventoryTxnLocal txn = txnRepo.findByRentalLocalId(localId)
                .stream()
                .findFirst()
                .orElse(null);

        if (txn == null) {
            throw new IllegalStateException("No InventoryTxnLocal found for localId=" + localId);
        }
        return txn;
    }

    /**
     * Returns the balance row for a product by its local id; a missing row throws instead of
     * yielding null, so callers always receive a usable balance.
     */
    public static ProductInventoryLocal requireBalanceByProductLocalId(Long productLocalId) {
        ensureInitialized();
        if (productLocalId == null) throw new IllegalArgumentException("productLocalId must not be null");

        ProductInventoryLocal balance = balanceRepo.findByProductLocalId(productLocalId);
        if (balance == null) {
            throw new IllegalStateException("No ProductInventoryLocal found for productLocalId=" + productLocalId);
        }
        return balance;
    }

    /**
     * A null server id short-circuits to null, but only after the initialization check. A non-null
     * id goes straight to the repository, and its result, null included, is returned as is.
     */
    public static ProductLocal findProductByServerId(Long productServerId) {
        ensureInitialized();
        if (productServerId == null) return null;
        return productRepo.findByServerId(productServerId);
    }

    public static ProductUnitLocal findUnitByServerId(Long unitServerId) {
        ensureInitialized();
        if (unitServerId == null) return null;
        return unitRepo.findByServerId(unitServerId);
    }

    public static RentalLocal findRentalByServerId(Long rentalServerId) {
        ensureInitialized();
        if (rentalServerId == null) return null;
        return rentalRepo.findByServerId(rentalServerId);
    }

    public static void clear() {
        txnRepo = null;
        balanceRepo = null;
        productRepo = null;
        unitRepo = null;
        rentalRepo = null;
    }

    /**
     * All five fields are checked, not just one, so the context counts as ready only after a full
     * init.
     */
    private static void ensureInitialized() {
        if (txnRepo == null
                || balanceRepo == null
                || productRepo == null
                || unitRepo == null
                || rentalRepo == null) {
            throw new IllegalStateException(
                    "InventorySyncContext not initialized. Call init(...) before sync mapping."
            );
        }
    }
}
