/*
 * Runs one inventory sync pass: dirty local inventory transactions with structural reasons become
 * mutations, which are sent along with the INVENTORY cursor, and the server's response is merged
 * back. ACKs mark matching txns synced and bind server ids, and conflicts mark them terminally
 * conflicted. Ledger rows and balance snapshots are upserted into the txn and projection
 * repositories. Every product touched along the way is collected so that, once the cursor moves to
 * the server time, projection rows are marked clean where no dirty txns remain.
 * InventorySyncContext is initialised at the start of each pass and cleared at its end, so
 * buildMutations depends on running inside syncInventory.
 */
package at.ralrimex.core.sync.manager;

import at.ralrimex.core.api.InventorySyncApiClient;
import at.ralrimex.core.models.InventoryTxnLocal;
import at.ralrimex.core.models.ProductInventoryLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.repo.interfaces.InventoryTxnLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductInventoryLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductUnitLocalRepository;
import at.ralrimex.core.repo.interfaces.RentalLocalRepository;
import at.ralrimex.core.sync.context.InventorySyncContext;
import at.ralrimex.core.sync.event.ConflictEventBus;
import at.ralrimex.core.sync.mapper.InventorySyncDataMapper;
import at.ralrimex.core.sync.util.SyncScope;
import at.ralrimex.domain.sync.kernel.SyncAck;
import at.ralrimex.domain.sync.kernel.SyncConflict;
import at.ralrimex.domain.sync.payload.inventory.InventoryBalanceSyncData;
import at.ralrimex.domain.sync.payload.inventory.InventorySyncRequest;
import at.ralrimex.domain.sync.payload.inventory.InventorySyncResponse;
import at.ralrimex.domain.sync.payload.inventory.InventoryTxnSyncData;
import at.ralrimex.domain.sync.payload.inventory.InventoryTxnSyncMutation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * InventorySyncManager
 *
 * <p><b>This class:</b></p>
 * <ul>
 *   <li>Sends ONLY dirty, structural inventory transactions to backend.</li>
 *   <li>Applies ACKs/conflicts only to txn rows.</li>
 *   <li>Merges server ledger rows and balance snapshots into the local store.</li>
 *   <li>Marks projection rows clean after the merge when no dirty txns remain for the product.</li>
 *   <li>Maps local txns to mutations via {@link InventorySyncDataMapper}.</li>
 * </ul>
 */
public final class InventorySyncManager {

    private static final Logger log = LoggerFactory.getLogger(InventorySyncManager.class);

    /**
     * Only ACKs with exactly this status are applied; an ACK with any other status leaves its
     * local txn as it was.
     */
    private static final String ACK_STATUS_APPLIED = "APPLIED";
    /**
     * Entity type that ACKs and conflicts must carry to be matched against txn rows; entries for
     * any other entity type are ignored.
     */
    private static final String ENTITY_TXN = "InventoryTxn";

    private final InventoryTxnLocalRepository txnRepo;
    private final ProductInventoryLocalRepository balanceRepo;
    private final ProductLocalRepository productRepo;
    private final ProductUnitLocalRepository unitRepo;
    private final RentalLocalRepository rentalRepo;
    private final InventorySyncApiClient api;
    /**
     * Holds the INVENTORY pull cursor, which is read before the request is built and advanced only
     * after the response has been merged.
     */
    private final SyncCursorManager cursorManager;

    /**
     * Dependency-injection constructor.
     *
     * @param txnRepo          inventory transaction repository
     * @param balanceRepo      inventory projection repo (projection only)
     * @param productRepo      product lookup for mapper enrichment
     * @param unitRepo         product unit lookup for mapper enrichment
     * @param rentalRepo       rental lookup for mapper enrichment
     * @param api              inventory sync endpoint
     * @param cursorManager    per-scope sync cursor manager
     */
    public InventorySyncManager(
            InventoryTxnLocalRepository txnRepo,
            ProductInventoryLocalRepository balanceRepo,
            ProductLocalRepository productRepo,
            ProductUnitLocalRepository unitRepo,
            RentalLocalRepository rentalRepo,
            InventorySyncApiClient api,
            SyncCursorManager cursorManager
    ) {
        // Each dependency except the cursor manager is checked for null here; a null cursor
        // manager surfaces only when syncInventory reads the cursor, where the exception is caught
        // and logged.
        this.txnRepo = Objects.requireNonNull(txnRepo);
        this.balanceRepo = Objects.requireNonNull(balanceRepo);
        this.productRepo = Objects.requireNonNull(productRepo);
        this.unitRepo = Objects.requireNonNull(unitRepo);
        this.rentalRepo = Objects.requireNonNull(rentalRepo);
        this.api = Objects.requireNonNull(api);
        this.cursorManager = cursorManager;
    }

    /**
     * The steps run in a fixed order: load dirty txns, build and send mutations, apply acks and
     * conflicts, merge ledger and balances, advance the cursor, then reconcile projections. Every
     * exception is caught and logged, so a failed pass returns normally, just like a successful
     * one.
     */
    public void syncInventory() {
        log.info("📦 Syncing Inventory");

        // The context is initialised inside the try so that the finally block clears it on every
        // exit, including the early return on a null response.
        try {
            // Mapper context lifecycle is owned by the sync manager.
            InventorySyncContext.init(txnRepo, balanceRepo, productRepo, unitRepo, rentalRepo);

            // Read before anything is sent; it is the watermark sent in the request and the
            // starting value in the cursor log below.
            OffsetDateTime lastSyncAt = cursorManager.getCursor(SyncScope.INVENTORY);

            // ------------------------------------------------------------
            // 1) Load dirty txn rows
            // ------------------------------------------------------------
            List<InventoryTxnLocal> dirty = txnRepo.findDirty();
            // A null result from the repository is treated as an empty batch, so the request still
            // goes out carrying the cursor.
            if (dirty == null) dirty = List.of();

            // Track touched products so we can reconcile projection DIRTY/CLEAN after response.
            Set<Long> touchedProductLocalIds = new HashSet<>();
            // Products are gathered from every dirty txn, including those buildMutations will
            // skip, so their projection rows are rechecked at the end as well.
            for (InventoryTxnLocal t : dirty) {
                if (t == null) continue;
                if (t.getProductLocalId() != null) {
                    touchedProductLocalIds.add(t.getProductLocalId());
                    System.out.println("Dirty txn localId=" + t.getLocalId()
                            + " productLocalId=" + t.getProductLocalId()
                            + " productServerId=" + t.getProductServerId());
                }
            }

            // ------------------------------------------------------------
            // 2) Build mutations
            // ------------------------------------------------------------
            List<InventoryTxnSyncMutation> mutations = buildMutations(dirty);

            mutations.forEach(txn ->
                    log.info("‼️‼️‼️‼️ Prepared mutation for sync: clientRef={} productId={} delta={} reason={}",
                            txn.clientEntityRef(),
                            txn.productId(),
                            txn.delta(),
                            txn.reason())
            );

            // An empty mutation list still carries lastSyncAt, so the response can deliver ledger
            // and balance changes even when nothing is pushed.
            InventorySyncRequest request =
                    new InventorySyncRequest(lastSyncAt, mutations);

            logRequest(request);

            // An exception from the client reaches the outer catch, which logs it and leaves the
            // cursor where it was.
            InventorySyncResponse response = api.sync(request);
            if (response == null) {
                log.warn("Inventory sync returned null response; aborting.");
                // Returning here skips all merging and the cursor advance, so the next run starts
                // from the same cursor with whatever txns are still dirty.
                return;
            }

            prettyPrintResponse(response);


            // ------------------------------------------------------------
            // 3) Apply authoritative deltas
            // ------------------------------------------------------------

            // ACKs → mark txn synced + bind server identity; conflicts → mark txn conflicted
            Set<Long> ackedOrConflictedProducts = new HashSet<>();
            // ACKs and conflicts are applied before the ledger and balance merges; the product ids
            // they return join the touched set so reconciliation covers them.
            ackedOrConflictedProducts.addAll(applyAcks(response.safeAcks()));
            ackedOrConflictedProducts.addAll(applyConflicts(response.safeConflicts()));
            touchedProductLocalIds.addAll(ackedOrConflictedProducts);

            // Ledger delta → upsert txn rows
            Set<Long> mergedLedgerProducts = mergeLedger(response.safeLedger());
            touchedProductLocalIds.addAll(mergedLedgerProducts);

            // Balance snapshots → upsert ProductInventoryLocal projection rows
            Set<Long> mergedBalanceProducts = mergeBalances(response.safeBalances());
            touchedProductLocalIds.addAll(mergedBalanceProducts);

            // ------------------------------------------------------------
            // 4) pull-side cursor advancement (INVENTORY scope)
            // ------------------------------------------------------------
            if (response.serverTime() != null) {
                // The cursor moves to the server's clock, not the local one, and only after every
                // merge above has finished; an exception in any merge skips this step, so the same
                // window is pulled again next time.
                cursorManager.advanceCursor(SyncScope.INVENTORY, response.serverTime());

            }
            log.info("⏰ Advanced {} cursor from {} to {}", SyncScope.INVENTORY, lastSyncAt, response.serverTime());

            // ------------------------------------------------------------
            // 5) Reconcile projection DIRTY/CLEAN across ALL merges/ACKs
            // ------------------------------------------------------------
            reconcileProjectionDirtyClean(touchedProductLocalIds);

            // Fired once per completed pass in addition to the event applyConflicts raises, so
            // listeners also learn about INVALID_MUTATION conflicts set while building mutations.
            ConflictEventBus.fireConflictsChanged();
        } catch (Exception ex) {
            log.error("Inventory sync failed", ex);
        } finally {
            // Runs on every exit path so lookups initialised for this pass do not carry over into
            // the next one.
            InventorySyncContext.clear();
        }
    }

    // =====================================================================
    // REQUEST
    // =====================================================================

    private List<InventoryTxnSyncMutation> buildMutations(List<InventoryTxnLocal> dirty) {

        if (dirty == null || dirty.isEmpty()) {
            return List.of();
        }

        List<InventoryTxnSyncMutation> list = new ArrayList<>();

        for (InventoryTxnLocal txn : dirty) {

            if (txn == null) continue;

            // Replication sends ONLY structural inventory actions.
            if (!isStructuralReason(txn.getReason())) {
                continue;
            }

            // A txn that already has a conflict stays out of the request for as long as
            // hasConflict() returns true.
            if (txn.hasConflict()) {
                log.debug("Skipping conflicted txn localId={}", txn.getLocalId());
                continue;
            }

            Long productLocalId = txn.getProductLocalId();
            if (productLocalId == null) {
                log.warn("Skipping txn localId={} — missing productLocalId", txn.getLocalId());
                continue;
            }

            // Resolve product serverId from the balance projection
            Long resolvedProductServerId = null;
            // The product server id comes from the ProductInventoryLocal projection, not from the
            // txn's own productServerId. Any exception from the lookup, such as a missing row,
            // skips the txn for this run, and it stays dirty for the next one.
            try {
                ProductInventoryLocal balance =
                        InventorySyncContext.requireBalanceByProductLocalId(productLocalId);
                resolvedProductServerId = balance.getProductServerId();
            } catch (Exception ex) {
                log.debug("Skipping txn localId={} — no ProductInventoryLocal yet", txn.getLocalId());
                continue;
            }

            if (resolvedProductServerId == null) {
                log.debug("Skipping txn localId={} — product not yet synced (serverId null)", txn.getLocalId());
                continue;
            }

            // Resolve unit serverId for optional DTO field
            Long resolvedProductUnitServerId = txn.getProductUnitServerId();
            // The txn's own unit server id takes precedence. The unit repository is queried only
            // when that id is null and a local unit id exists, and if no unit is found the mapper
            // receives null.
            if (resolvedProductUnitServerId == null && txn.getProductUnitLocalId() != null) {
                ProductUnitLocal unit = unitRepo.findByLocalId(txn.getProductUnitLocalId());
                if (unit != null) resolvedProductUnitServerId = unit.getServerId();
            }

            InventoryTxnSyncMutation m =
                    InventorySyncDataMapper.toMutation(txn, resolvedProductServerId, resolvedProductUnitServerId);
            // A null from the mapper drops the txn without marking it, so it remains dirty and is
            // considered again next run.
            if (m == null) continue;

            // A validation failure is terminal: the txn is flagged INVALID_MUTATION with the
            // exception message, both on the object and through the repository, and is left out of
            // this request.
            try {
                m.validate();
                list.add(m);
            } catch (Exception e) {
                txn.markTerminalConflict("INVALID_MUTATION", e.getMessage());
                txn.setUpdatedAt(OffsetDateTime.now(ZoneOffset.UTC));
                txnRepo.markConflict(txn.getLocalId(), "INVALID_MUTATION", e.getMessage());
                log.warn("Invalid inventory mutation localId={} clientRef={}: {}",
                        txn.getLocalId(), txn.getClientRef(), e.getMessage());
            }
        }

        return list;
    }

    /**
     * Allowlist of reasons sent to replication.
     *
     * Only structural stock actions are allowed in replication.
     */
    private boolean isStructuralReason(String reason) {
        if (reason == null) return false;
        // Matching is exact and case-sensitive; for example "manual_adjustment" or any unlisted
        // reason returns false, and such txns stay dirty locally without being sent.
        return switch (reason) {
            case "INIT_SEED",
                 "UNIT_CREATE",
                 "MANUAL_ADJUSTMENT" -> true;
            default -> false;
        };
    }

    // =====================================================================
    // RESPONSE APPLY
    // =====================================================================

    private Set<Long> applyAcks(List<SyncAck> acks) {
        Set<Long> touchedProducts = new HashSet<>();
        if (acks == null || acks.isEmpty()) return touchedProducts;

        // Each ACK is matched to its local txn by client reference; ACKs that are null, not
        // APPLIED, not for txns, blank or unmatched are skipped without error.
        for (SyncAck ack : acks) {

            if (ack == null) continue;
            if (!ACK_STATUS_APPLIED.equals(ack.status())) continue;
            if (!ENTITY_TXN.equals(ack.entityType())) continue;

            String clientRef = ack.clientEntityRef() != null ? ack.clientEntityRef().value() : null;
            if (clientRef == null || clientRef.isBlank()) continue;
            InventoryTxnLocal local = txnRepo.findByClientRef(clientRef);

            if (local == null) continue;
            if (local.getProductLocalId() != null) touchedProducts.add(local.getProductLocalId());

            // An existing server id on the object is kept, although the repository call below
            // still receives the ACK's serverId.
            if (ack.serverId() != null && local.getServerId() == null) {

                local.setServerId(ack.serverId());
            }

            if (ack.serverVersion() != null) {
                local.setVersion(ack.serverVersion());
            }

            local.markSynced();
            local.setUpdatedAt(OffsetDateTime.now(ZoneOffset.UTC));

            // Persists the binding separately from the in-memory changes above; when the ACK has
            // no server version, 0 is stored.
            txnRepo.bindServerId(local.getLocalId(), ack.serverId(),
                    ack.serverVersion() != null ? ack.serverVersion() : 0);
        }

        return touchedProducts;

    }

    /**
     * Unlike ACKs, conflicts are not filtered by status: every txn-typed conflict whose client
     * reference resolves marks its txn terminally conflicted with the server's reason and details.
     */
    private Set<Long> applyConflicts(List<SyncConflict> conflicts) {
        Set<Long> touchedProducts = new HashSet<>();
        if (conflicts == null || conflicts.isEmpty()) return touchedProducts;

        boolean changed = false;

        for (SyncConflict c : conflicts) {

            if (c == null) continue;
            if (!ENTITY_TXN.equals(c.entityType())) continue;

            String clientRef = c.clientEntityRef() != null ? c.clientEntityRef().value() : null;
            if (clientRef == null || clientRef.isBlank()) continue;
            InventoryTxnLocal local = txnRepo.findByClientRef(clientRef);

            if (local == null) continue;
            if (local.getProductLocalId() != null) touchedProducts.add(local.getProductLocalId());

            local.markTerminalConflict(c.reason(), c.details());
            local.setUpdatedAt(OffsetDateTime.now(ZoneOffset.UTC));

            txnRepo.markConflict(local.getLocalId(), c.reason(), c.details());
            changed = true;

        }

        // At most one event per batch, raised only if at least one row was marked.
        if (changed) {
            ConflictEventBus.fireConflictsChanged();
        }

        return touchedProducts;
    }

    /**
     * Merge ledger deltas into local txn cache and return impacted Product.localIds.
     */
    private Set<Long> mergeLedger(List<InventoryTxnSyncData> ledger) {
        Set<Long> touched = new HashSet<>();
        if (ledger == null || ledger.isEmpty()) return touched;

        for (InventoryTxnSyncData data : ledger) {

            if (data == null) continue;

            // Insert-or-update is left to the repository; a null return, or a row without a
            // product local id, adds nothing to the touched set.
            InventoryTxnLocal local = txnRepo.upsertFromServer(data);

            if (local != null && local.getProductLocalId() != null) {
                touched.add(local.getProductLocalId());
            }
        }

        return touched;
    }

    /**
     * Apply authoritative inventory snapshots (server balances) via
     * {@link ProductInventoryLocalRepository#upsertFromServer(InventoryBalanceSyncData)}.
     *
     * @return touched product localIds (used for projection dirty/clean reconciliation)
     */
    private Set<Long> mergeBalances(List<InventoryBalanceSyncData> balances) {

        Set<Long> touched = new HashSet<>();
        if (balances == null || balances.isEmpty()) return touched;

        for (InventoryBalanceSyncData data : balances) {

            if (data == null) continue;

            // The upsert's return value is not used. The row is read back by server product id to
            // learn its local product id, and if no row or no local id is found, nothing is added.
            balanceRepo.upsertFromServer(data);

            ProductInventoryLocal row = balanceRepo.findByProductServerId(data.productId());
            if (row != null && row.getProductLocalId() != null) {
                touched.add(row.getProductLocalId());
            }
        }

        return touched;
    }

    /**
     * Reconcile projection dirty/clean across all merges/acks.
     *
     * <p>A projection row is marked clean only when no dirty txns remain for its product.</p>
     */
    private void reconcileProjectionDirtyClean(Set<Long> productLocalIds) {

        if (productLocalIds == null || productLocalIds.isEmpty()) return;

        for (Long productLocalId : productLocalIds) {

            if (productLocalId == null) continue;

            // Counts the txns still dirty after this pass's acks, conflicts and merges. Example:
            // product 7 had two dirty txns; one is acknowledged and the other has a non-structural
            // reason and was never sent, so if the repository still counts it the result is 1 and
            // the projection stays dirty. Once both are synced the count is 0 and markClean runs.
            int remainingDirty = txnRepo.countDirtyByProductLocalId(productLocalId);

            // Products with dirty txns remaining are simply left as they are; this method never
            // marks a projection dirty.
            if (remainingDirty <= 0) {
                balanceRepo.markClean(productLocalId);
            }
        }
    }


    // =====================================================================
    // LOGGING
    // =====================================================================

    private void logRequest(InventorySyncRequest request) {

        if (request == null) return;

        // Failures while logging are swallowed at debug level, so building the log lines cannot
        // abort the sync.
        try {

            int n = request.txnChanges() != null ? request.txnChanges().size() : 0;

            log.info("📤 INVENTORY SYNC REQUEST lastSyncAt={} mutations={}",
                    request.lastSyncAt(), n);

            if (request.txnChanges() != null) {
                for (InventoryTxnSyncMutation m : request.txnChanges()) {
                    if (m == null) continue;

                    log.info(" 🟩 txn clientEntityRef={} productId={} delta={} reason={} op={}",
                            m.clientEntityRef(), m.productId(), m.delta(),
                            m.reason(), m.operation());

                }
            }


        } catch (Exception e) {
            log.debug("Failed to log inventory request", e);
        }
    }

    private void prettyPrintResponse(InventorySyncResponse response) {

        try {

            // A new mapper is built on every call; findAndRegisterModules lets types such as
            // OffsetDateTime be written when a matching module is on the classpath.
            ObjectMapper mapper = new ObjectMapper()
                    .findAndRegisterModules()
                    .enable(SerializationFeature.INDENT_OUTPUT);

            String pretty =
                    mapper.writeValueAsString(response);

            log.info("📊 INVENTORY SYNC RESPONSE:\n{}", pretty);

        } catch (Exception e) {

            // The exception itself is dropped, so a serialization failure leaves only this line in
            // the log and the sync continues.
            log.info("⚠ Failed to pretty print inventory response");

        }
    }


}
