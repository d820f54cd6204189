/*
 * Runs one product sync round: it collects locally dirty products and units, gives each a client
 * reference, maps them to mutations and sends them with the stored cursor. It then applies the
 * server's acks, conflicts and product data in one transaction. Merging favours local state, so
 * deleted or dirty local rows keep their values. ProductSyncContext is set up with both
 * repositories before any other step and is cleared in the finally block, including after an early
 * return or an exception.
 */
package at.ralrimex.core.sync.manager;

import at.ralrimex.core.api.ProductSyncApiClient;
import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.repo.interfaces.InventoryTxnLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductUnitLocalRepository;
import at.ralrimex.core.services.InventoryReconciliationService;
import at.ralrimex.core.sync.context.ProductSyncContext;
import at.ralrimex.core.sync.event.ConflictEventBus;
import at.ralrimex.core.sync.mapper.ProductSyncDataMapper;
import at.ralrimex.core.sync.util.SyncScope;
import at.ralrimex.core.tx.TxManager;
import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.sync.kernel.SyncAck;
import at.ralrimex.domain.sync.kernel.SyncConflict;
import at.ralrimex.domain.sync.kernel.SyncOperation;
import at.ralrimex.domain.sync.payload.catalog.ProductSyncData;
import at.ralrimex.domain.sync.payload.catalog.ProductSyncMutation;
import at.ralrimex.domain.sync.payload.catalog.ProductSyncRequest;
import at.ralrimex.domain.sync.payload.catalog.ProductSyncResponse;
import at.ralrimex.domain.sync.payload.inventory.ProductUnitSyncData;
import at.ralrimex.domain.sync.payload.inventory.ProductUnitSyncMutation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductSyncManager {
    private static final Logger log = LoggerFactory.getLogger(ProductSyncManager.class);

    private final ProductLocalRepository productRepo;
    private final ProductUnitLocalRepository unitRepo;
    private final ProductSyncApiClient api;
    private final InventoryReconciliationService reconciliationService;
    private final TxManager tx;
    /**
     * The PRODUCTS cursor is read before the request is built and advanced only inside the apply
     * transaction.
     */
    private final SyncCursorManager cursorManager;
    private final InventoryTxnLocalRepository inventoryTxnRepo;

    public ProductSyncManager(ProductLocalRepository productRepo,
                              ProductUnitLocalRepository unitRepo,
                              ProductSyncApiClient api,
                              InventoryReconciliationService reconciliationService,
                              TxManager tx,
                              SyncCursorManager cursorManager,
                              InventoryTxnLocalRepository inventoryTxnRepo) {
        this.productRepo = productRepo;
        this.unitRepo = unitRepo;
        this.api = api;
        this.reconciliationService = reconciliationService;
        this.tx = tx;
        this.cursorManager = cursorManager;
        this.inventoryTxnRepo = inventoryTxnRepo;
    }

    public void syncProducts() {
        System.out.println("📀 Syncing Products (new payload)");
        try {
            // Must run before the repository reads and mapping below, because the finally block
            // clears it unconditionally.
            ProductSyncContext.init(productRepo, unitRepo);

            // 1. Cursor holen
            OffsetDateTime lastSync = cursorManager.getCursor(SyncScope.PRODUCTS);

            // 2. Dirty entities holen
            List<ProductLocal> dirtyProducts = productRepo.findDirty();
            // The client refs are assigned after this point. Mutations need them so that applyAcks
            // can find the local row again by the client ref in each ack.
            List<ProductUnitLocal> dirtyUnits = unitRepo.findDirty();

            System.out.println("[ProductSyncManager] dirtyProducts="
                    + dirtyProducts.size()
                    + ", dirtyUnits="
                    + dirtyUnits.size());

            // 3. clientRefs setzen
            ensureClientRefs(dirtyProducts, dirtyUnits);

            // 4. Mapping nach Domain Sync Models
            List<ProductSyncMutation> productMutations = dirtyProducts.stream()
                    .map(ProductSyncDataMapper::toMutation)
                    .filter(Objects::nonNull)
                    .toList();

            // Rows the mapper turns into null are left out of the request. Nothing marks them
            // synced, so they stay dirty and are picked up again next round.
            List<ProductUnitSyncMutation> unitMutations = dirtyUnits.stream()
                    .map(ProductSyncDataMapper::toUnitMutation)
                    .filter(Objects::nonNull)
                    .toList();

            // 5. Request senden
            ProductSyncRequest request = new ProductSyncRequest(lastSync, productMutations, unitMutations);

            // The request carries lastSync as the cursor. A null response is treated as a failed
            // call.
            ProductSyncResponse response = api.sync(request);
            prettyPrintResponse(response);
            // Returning here skips the transaction, the projection rebuild and the conflict event,
            // but the finally block still clears the context.
            if (response == null) {
                System.out.println("⚠️ Sync failed; skipping merge.");
                return;
            }

            // 6. Apply response everything commits together
            tx.inTxVoid(() -> {
                // Acks are applied before merging because they write server ids onto newly created
                // local rows. mergeServerData looks rows up by server id first, so a product this
                // client just created matches its existing row instead of being inserted again.
                applyAcks(response.acks());
                applyConflicts(response.conflicts());
                mergeServerData(response.products());

                // 7. Cursor refresh
                if (response.serverTime() != null) {
                    // Without a server time the cursor stays put, and the next round sends the
                    // same lastSync again.
                    cursorManager.advanceCursor(SyncScope.PRODUCTS,response.serverTime());
                }
                log.info("⏰ Advanced {} cursor from {} to {}",
                        SyncScope.PRODUCTS,
                        lastSync,
                        response.serverTime());
            });

            // Runs after the transaction has returned, so it works on the merged data.
            reconciliationService.rebuildProjectionForAllProducts();
            // Fires after every successful round, even when applyConflicts has already fired
            // because of new conflicts.
            ConflictEventBus.fireConflictsChanged();

        } catch (Exception ex) {
            // Exceptions are only printed, so callers get no failure signal. A throw before
            // advanceCursor leaves the cursor unchanged.
            ex.printStackTrace();
        } finally {
            ProductSyncContext.clear();
        }
    }

    // ----------------------------------------------------------------------
    // 1. clientRef assignment
    // ----------------------------------------------------------------------
    private void ensureClientRefs(List<ProductLocal> products, List<ProductUnitLocal> units) {
        // Only rows without a ref get a new random one, saved at once and outside the apply
        // transaction. An existing ref is kept, so a resend after a failed round reuses the same
        // ref.
        for (ProductLocal p : products) {
            if (p.getClientRef() == null) {
                p.setClientRef(ClientEntityRef.random());
                productRepo.update(p);
            }
        }
        for (ProductUnitLocal u : units) {
            if (u.getClientRef() == null) {
                u.setClientRef(ClientEntityRef.random());
                unitRepo.update(u);
            }
        }
    }

    // ----------------------------------------------------------------------
    // 2. Apply ACKs
    // ----------------------------------------------------------------------
    void applyAcks(List<SyncAck> acks) {
        // Acks are matched only by client ref, so an ack without one cannot be tied to a local row
        // and is skipped.
        if (acks == null) return;

        for (SyncAck ack : acks) {
            if (ack.clientEntityRef() == null) continue;

            // Entity types are compared as plain strings, and any other type is ignored. An ack
            // whose status is not APPLIED leaves the local row dirty, so it is sent again next
            // round.
            if ("Product".equals(ack.entityType())) {
                ProductLocal local = productRepo.findByClientRef(ack.clientEntityRef());
                if (local == null || !"APPLIED".equals(ack.status())) continue;

                // A deleted product is kept as a synced tombstone with a fresh UTC updatedAt.
                // mergeServerData skips deleted locals, so server data cannot bring the product
                // back.
                if (SyncOperation.DELETE.name().equals(ack.operation())) {
                    local.markDeleted();
                    local.setServerId(ack.serverId());
                    local.setVersion(ack.serverVersion());
                    local.markSynced();
                    local.setUpdatedAt(OffsetDateTime.now(ZoneOffset.UTC));
                    productRepo.update(local);
                } else {
                    local.setVersion(ack.serverVersion());
                    local.setServerId(ack.serverId());
                    local.markSynced();
                    productRepo.update(local);
                }
                continue;
            }

            if ("ProductUnit".equals(ack.entityType())) {
                ProductUnitLocal local = unitRepo.findByClientRef(ack.clientEntityRef());
                if (local == null || !"APPLIED".equals(ack.status())) continue;

                if (SyncOperation.DELETE.name().equals(ack.operation())) {
                    // Units, unlike products, are removed physically once the server confirms the
                    // delete.
                    unitRepo.deleteHard(local.getLocalId());
                } else {
                    local.setVersion(ack.serverVersion());
                    local.setServerId(ack.serverId());
                    local.markSynced();
                    unitRepo.update(local);

                    if (ack.serverId() != null) {
                        // Inventory transactions that point at this unit's local id receive the
                        // server id, so later inventory sync can refer to the unit on the server.
                        inventoryTxnRepo.bindProductUnitServerIdByLocalUnitId(
                                local.getLocalId(),
                                ack.serverId()
                        );
                    }
                }
            }
        }
    }

    private void prettyPrintResponse(ProductSyncResponse response) {
        try {
            // A new mapper is built on each call. findAndRegisterModules loads the Jackson modules
            // found on the classpath, which the java.time fields in the response need. Any
            // serialization failure is printed and otherwise ignored.
            ObjectMapper mapper = new ObjectMapper()
                    .findAndRegisterModules()
                    .enable(SerializationFeature.INDENT_OUTPUT);

            String pretty = mapper.writeValueAsString(response);
            System.out.println("📀 PRODUCT SYNC RESPONSE PAYLOAD:\n" + pretty);
        } catch (Exception e) {
            System.out.println("⚠️ Failed to pretty-print sync response: " + e.getMessage());
        }
    }

    // ----------------------------------------------------------------------
    // 3. Apply conflicts
    // ----------------------------------------------------------------------
    private void applyConflicts(List<SyncConflict> conflicts) {
        // Only Product conflicts are handled; conflicts for units are skipped below.
        if (conflicts == null || conflicts.isEmpty()) return;

        boolean anyNewConflict = false;

        for (SyncConflict c : conflicts) {
            if (!"Product".equals(c.entityType())) continue;

            ProductLocal local = null;

            // The client ref takes priority. The server entity id is used only when there is no
            // ref, and a conflict matching no local row is dropped.
            if (c.clientEntityRef() != null) {
                local = productRepo.findByClientRef(c.clientEntityRef());
            } else if (c.entityId() != null) {
                local = productRepo.findByServerId(c.entityId());
            }

            if (local == null) continue;

            // Only these three reasons are terminal. Any other reason, including null, is marked
            // retryable. For example, reason "ERROR" is terminal and a null reason is retryable.
            boolean terminal =
                    "DUPLICATE_NAME".equals(c.reason()) ||
                            "VERSION_MISMATCH".equals(c.reason()) ||
                            "ERROR".equals(c.reason());

            if (terminal) {
                local.markTerminalConflict(c.reason(), c.details());
            } else {
                local.markRetryableConflict(c.reason(), c.details());
            }

            productRepo.update(local);
            anyNewConflict = true;
        }

        // Fires inside the apply transaction, before it commits, and only if at least one local
        // product was updated.
        if (anyNewConflict) {
            ConflictEventBus.fireConflictsChanged();
        }
    }

    // ----------------------------------------------------------------------
    // 4. Pull & merge server data
    // ----------------------------------------------------------------------
    private void mergeServerData(List<ProductSyncData> products) {
        if (products == null) return;

        for (ProductSyncData remote : products) {

            // Server id first, then client ref. The client ref covers a product this client
            // created whose server id was not recorded by an ack.
            ProductLocal local = productRepo.findByServerId(remote.id());
            if (local == null && remote.clientRef() != null) {
                local = productRepo.findByClientRef(remote.clientRef());
            }

            // New product -> insert
            if (local == null) {
                // Uses the row returned by insert so that the units below are linked to its local
                // id.
                ProductLocal inserted = ProductSyncDataMapper.fromSyncData(remote);
                inserted = productRepo.insert(inserted);

                mergeUnitsForProduct(remote, inserted);
                continue;
            }

            // Do NOT overwrite deleted local
            if (local.isDeleted()) continue;

            // If local not dirty, accept server values
            if (!local.isDirty()) {
                // A dirty local product keeps its own values. The loop then reaches the unit merge
                // for it, unless it is deleted, in which case the continue above skips it together
                // with its units.
                ProductSyncDataMapper.applyRemoteToLocal(remote, local);
                productRepo.update(local);
            }

            // Units merge
            mergeUnitsForProduct(remote, local);
        }
    }

    // ----------------------------------------------------------------------
    // 5. Merge units for a product
    // ----------------------------------------------------------------------
    private void mergeUnitsForProduct(ProductSyncData remoteProduct,
                                      ProductLocal productLocal) {

        // A null unit list leaves the existing local units untouched. It is not treated as "no
        // units".
        if (remoteProduct.units() == null) return;

        for (ProductUnitSyncData unitData : remoteProduct.units()) {

            // Matching falls back from server id to client ref to serial number. For example, a
            // unit created on the server with a serial number already present locally matches that
            // local unit instead of producing a duplicate.
            ProductUnitLocal localUnit = unitRepo.findByServerId(unitData.id());
            if (localUnit == null && unitData.clientRef() != null) {
                localUnit = unitRepo.findByClientRef(unitData.clientRef());
            }
            if (localUnit == null && unitData.serialNo() != null) {
                localUnit = unitRepo.findBySerialNo(unitData.serialNo());
            }

            // New unit
            if (localUnit == null) {
                // The new unit is linked to both the remote product id and the local product's id.
                ProductUnitLocal newUnit = ProductSyncDataMapper.unitFromSyncData(
                        unitData,
                        remoteProduct.id(),
                        productLocal.getLocalId()
                );
                // Skipped units are those that are locally deleted or dirty, so pending local
                // edits are not overwritten by server values.
                unitRepo.insert(newUnit);
                continue;
            }

            // Local deleted or dirty -> skip
            if (localUnit.isDeleted() || localUnit.isDirty()) continue;

            // Accept server values
            ProductSyncDataMapper.applyRemoteToLocal(
                    unitData,
                    localUnit,
                    remoteProduct.id(),
                    productLocal.getLocalId()
            );
            // The mapper also receives the product ids, so an existing unit is re-linked to the
            // product that lists it in this response.
            unitRepo.update(localUnit);
        }
    }
}
