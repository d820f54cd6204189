/*
 * Resolves rental conflicts. Discard runs in one transaction. A rental never sent to the server is
 * hard-deleted together with its lines and inventory projection, and the projection of each
 * product those lines referenced is then rebuilt. A server-known rental takes the server's side
 * through resolveConflictAcceptServer. Retry later clears the sync problem, marks the rental dirty
 * and raises the sync signal.
 */
package at.ralrimex.core.sync.conflict.resolution;

import at.ralrimex.core.models.RentalLineLocal;
import at.ralrimex.core.models.RentalLocal;
import at.ralrimex.core.repo.interfaces.InventoryTxnLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductUnitLocalRepository;
import at.ralrimex.core.repo.interfaces.RentalLineLocalRepository;
import at.ralrimex.core.repo.interfaces.RentalLocalRepository;
import at.ralrimex.core.services.InventoryReconciliationService;
import at.ralrimex.core.sync.conflict.ConflictResolver;
import at.ralrimex.core.sync.conflict.EntityKind;
import at.ralrimex.core.sync.util.SyncSignal;
import at.ralrimex.core.tx.TxManager;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class RentalConflictResolver implements ConflictResolver<RentalLocal> {

    private final RentalLocalRepository rentalRepo;
    private final RentalLineLocalRepository lineRepo;
    private final ProductUnitLocalRepository unitRepo;
    private final InventoryTxnLocalRepository inventoryRepo;
    private final InventoryReconciliationService reconciliationService;
    private final TxManager tx;

    public RentalConflictResolver(
            RentalLocalRepository rentalRepo,
            RentalLineLocalRepository lineRepo,
            ProductUnitLocalRepository unitRepo,
            InventoryTxnLocalRepository inventoryRepo,
            InventoryReconciliationService reconciliationService,
            TxManager tx
    ) {
        this.rentalRepo = rentalRepo;
        this.lineRepo = lineRepo;
        this.unitRepo = unitRepo;
        this.inventoryRepo = inventoryRepo;
        this.reconciliationService = reconciliationService;
        this.tx = tx;
    }

    @Override
    public EntityKind entityKind() {
        return EntityKind.RENTAL;
    }

    @Override
    public void discard(RentalLocal rental) {
        tx.inTxVoid(() -> {
            // The passed-in rental is used without reloading, so its own server id decides the
            // branch.
            if (rental.getServerId() == null) {
                // The lines are loaded before any deletion because their product ids are still
                // needed after the rows are gone.
                List<RentalLineLocal> lines = lineRepo.findByRentalLocalId(rental.getLocalId());

                // This rental's projection rows are removed before its lines and the rental
                // itself.
                inventoryRepo.deleteProjectionByRentalLocalId(rental.getLocalId());

                for (RentalLineLocal line : lines) {
                    lineRepo.deleteHard(line.getLocalId());
                }

                rentalRepo.deleteHard(rental.getLocalId());

                // Collecting into a Set rebuilds each product once; for example, three lines for
                // products 7, 7 and 9 lead to two rebuilds.
                Set<Long> productLocalIds = lines.stream()
                        .map(RentalLineLocal::getProductLocalId)
                        .collect(Collectors.toSet());

                // The in-existing-transaction variant is used so the rebuild runs inside this
                // transaction, after the deletions above.
                productLocalIds.forEach(reconciliationService::rebuildProjectionForProductInExistingTx);
            } else {
                rental.resolveConflictAcceptServer();
                rentalRepo.update(rental);
            }
        });
    }

    @Override
    public void retryLater(RentalLocal rental) {
        // Unlike discard, this runs outside a transaction and updates only the rental, not its
        // lines.
        rental.clearSyncProblem();
        rental.markDirty();
        rentalRepo.update(rental);
        SyncSignal.markDirty();
    }


}
