/*
 * Static context for rental sync mapping. It holds the rental and rental-line repositories,
 * resolves rentals by local id strictly, and forwards product and unit lookups to
 * ProductSyncContext, so both contexts need init before rentals are mapped. clear here resets only
 * the rental repositories and leaves ProductSyncContext as it was.
 */
package at.ralrimex.core.sync.context;

import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.models.RentalLineLocal;
import at.ralrimex.core.models.RentalLocal;
import at.ralrimex.core.repo.interfaces.RentalLineLocalRepository;
import at.ralrimex.core.repo.interfaces.RentalLocalRepository;

import java.util.List;

public final class RentalSyncContext {

    private static RentalLocalRepository rentalRepo;
    private static RentalLineLocalRepository rentalLineRepo;

    private RentalSyncContext() {}

    public static void init(RentalLocalRepository repo, RentalLineLocalRepository lineRepo) {
        if (repo == null) throw new IllegalArgumentException("repo must not be null");
        rentalRepo = repo;

        rentalLineRepo = lineRepo; // not validated, may be null
    }

    /**
     * Throws IllegalArgumentException on a null id, and IllegalStateException when the context is
     * uninitialized or no rental has that local id, so a returned rental is never null.
     */
    public static RentalLocal requireRentalByLocalId(Long localId) {
        if (localId == null) throw new IllegalArgumentException("localId must not be null");
        if (rentalRepo == null) {
            throw new IllegalStateException("RentalSyncContext not initialized. Call init(...) before sync mapping.");
        }

        RentalLocal rental = rentalRepo.findByLocalId(localId);
        if (rental == null) {
            throw new IllegalStateException("No RentalLocal found for localId=" + localId);
        }
        return rental;
    }

    // Product lookups delegate to ProductSyncContext
    public static ProductLocal requireProductByLocalId(Long productLocalId) {
        return ProductSyncContext.requireProductByLocalId(productLocalId);
    }

    public static ProductUnitLocal requireUnitByLocalId(Long productUnitLocalId) {
        return ProductSyncContext.requireUnitByLocalId(productUnitLocalId);
    }

    public static void clear() {
        rentalRepo = null;
        rentalLineRepo = null;
    }

    public static List<RentalLineLocal> findLinesByRentalLocalId(Long localId) {
        if (localId == null) throw new IllegalArgumentException("localId must not be null");
        return rentalLineRepo.findByRentalLocalId(localId);
    }
}
