/*
 * Runs one two-way category sync with the server. Dirty local categories become mutations and are
 * sent with the stored cursor, and the response is then applied in a fixed order. Acknowledgements
 * first give acked rows their server id, conflicts are only printed, and server categories are
 * then inserted, or copied over clean local rows. The cursor moves to the server time only after
 * that merge completes. The CategorySyncContext opened from the repository at the start is cleared
 * on every exit path.
 */
package at.ralrimex.core.sync.manager;

import at.ralrimex.core.api.CategorySyncApiClient;
import at.ralrimex.core.models.CategoryLocal;
import at.ralrimex.core.repo.interfaces.CategoryLocalRepository;
import at.ralrimex.core.sync.context.CategorySyncContext;
import at.ralrimex.core.sync.mapper.CategorySyncDataMapper;
import at.ralrimex.core.sync.util.SyncScope;
import at.ralrimex.domain.sync.kernel.SyncAck;
import at.ralrimex.domain.sync.kernel.SyncConflict;
import at.ralrimex.domain.sync.payload.catalog.CategorySyncData;
import at.ralrimex.domain.sync.payload.catalog.CategorySyncMutation;
import at.ralrimex.domain.sync.payload.catalog.CategorySyncRequest;
import at.ralrimex.domain.sync.payload.catalog.CategorySyncResponse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CategorySyncManager {

    private static final Logger log =
            LoggerFactory.getLogger(CategorySyncManager.class);

    private final CategoryLocalRepository categoryRepo;
    private final CategorySyncApiClient api;
    private final SyncCursorManager cursorManager;

    public CategorySyncManager(
            CategoryLocalRepository categoryRepo,
            CategorySyncApiClient api,
            SyncCursorManager cursorManager
    ) {
        this.categoryRepo = categoryRepo;
        this.api = api;
        this.cursorManager = cursorManager;
    }

    /**
     * Every exception is caught and printed, so callers never see a failure. On failure the cursor
     * stays where it was, and the same dirty rows are sent again on the next call.
     */
    public void syncCategories() {

        System.out.println("📀 Syncing Categories");

        try {

            // Set up before any mapping or repository work below and cleared in the finally block,
            // so the context does not outlive this call even when a step throws.
            CategorySyncContext.init(categoryRepo);

            // --- Outbound cursor: last successful server timestamp ---------------
            OffsetDateTime lastSync = cursorManager.getCursor(SyncScope.CATEGORIES);

            // --- Build outbound mutations -------------------------------------
            List<CategoryLocal> dirtyCategories = categoryRepo.findDirty();
            // Each dirty row becomes one mutation, in repository order. With no dirty rows the
            // request still goes out with an empty list, and whatever categories the server
            // returns are merged.
            List<CategorySyncMutation> mutations = new ArrayList<>();
            for (CategoryLocal c : dirtyCategories) {
                mutations.add(CategorySyncDataMapper.toMutation(c));
            }

            CategorySyncRequest request =
                    new CategorySyncRequest(lastSync, mutations);
            
            // --- Call server ---------------------------------------------------
            CategorySyncResponse response = api.sync(request);
            
            // Printed before the null check, because prettyPrintResponse copes with a null
            // response and catches its own errors.
            prettyPrintResponse(response);

            // Returning here skips acks, merge and cursor advance alike, so dirty rows stay dirty
            // and the next run retries from the same cursor.
            if (response == null || response.categories() == null) {
                System.out.println("⚠️ Category sync: server returned no categories; skipping merge.");
                return;
            }

            // --- Apply ACKs (server id) --------------------------------------
            applyAcks(response.acks());

            // --- Handle conflicts (logged only) ------------------------------
            handleConflicts(response.conflicts());

            // --- Apply canonical server data locally -------------------------
            mergeServerData(response.categories());

            // --- Advance outbound cursor only if we saw new serverTime -------
            if (response.serverTime() != null) {
                // A response without serverTime keeps the old cursor, so the next request starts
                // from the same point again.
                cursorManager.advanceCursor(
                        SyncScope.CATEGORIES,
                        response.serverTime()
                );
            }

            log.info("⏰ Advanced {} cursor from {} to {}",
                    SyncScope.CATEGORIES, lastSync, response.serverTime());

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            CategorySyncContext.clear();
        }
    }

    /**
     * Must run before mergeServerData. Once an acked row carries its server id, the merge finds it
     * through findByServerId and updates it instead of inserting a second copy of the same
     * category.
     */
    private void applyAcks(List<SyncAck> acks) {
        if (acks == null || acks.isEmpty()) return;

        for (SyncAck ack : acks) {

            // Acks for other entity types, or without a client reference to match on, are skipped.
            // The type check is an exact, case-sensitive string match.
            if (!"Category".equals(ack.entityType()) ||
                ack.clientEntityRef() == null) {
                continue;
            }

            CategoryLocal local = categoryRepo.findByClientRef(
                    ack.clientEntityRef().value()
            );

            if (local == null) continue;

            // Only APPLIED acks change the row. Any other status leaves it untouched, so its dirty
            // state is whatever it was before the sync.
            if ("APPLIED".equals(ack.status())) {
                // server assigned a canonical id
                local.setServerId(ack.serverId());
                local.markSynced();
                categoryRepo.update(local);

                System.out.printf(
                        "[CategorySyncManager] ACK APPLIED localId=%s serverId=%s name=%s%n",
                        local.getLocalId(),
                        local.getServerId(),
                        local.getName()
                );
            }
        }
    }

    /**
     * Serialises the whole response as indented JSON, registering any Jackson modules found on the
     * classpath so date fields can be written, then prints one line per category. Errors are
     * caught and reported, so logging cannot abort the sync.
     */
    private void prettyPrintResponse(CategorySyncResponse response) {
        try {
            ObjectMapper mapper = new ObjectMapper()
                    .findAndRegisterModules()
                    .enable(SerializationFeature.INDENT_OUTPUT);

            String pretty = mapper.writeValueAsString(response);
            System.out.println("📀 CATEGORY SYNC RESPONSE PAYLOAD:\n" + pretty);

            // extra per-category trace
            if (response != null && response.categories() != null) {
                for (CategorySyncData c : response.categories()) {
                    System.out.printf(
                        "    RESP -> id=%s name=%s parent=%s updatedAt=%s%n",
                        c.id(), c.name(), c.parentId(), c.updatedAt()
                    );
                }
            }

        } catch (Exception e) {
            System.out.println("⚠️ Failed to pretty-print category sync response: "
                    + e.getMessage());
        }
    }

    private void handleConflicts(List<SyncConflict> conflicts) {
        if (conflicts == null || conflicts.isEmpty()) return;

        System.out.println("⚠️ Category sync conflicts received from server:");
        for (SyncConflict c : conflicts) {
            System.out.printf(
                "  - [%s] id=%s op=%s reason=%s%n",
                c.entityType(), c.entityId(), c.operation(), c.reason()
            );
        }
    }

    /**
     * Upserts by server id. An unknown id inserts a row built by the mapper, and a known clean row
     * is overwritten with server values. A known dirty row is left as it is, so the pending local
     * edit wins until it is sent and acked. The caller has already ruled out a null list.
     */
    private void mergeServerData(List<CategorySyncData> remoteCategories) {

        System.out.println(
                "[CategorySyncManager] Merging categories from server: "
                        + remoteCategories.size()
        );

        for (CategorySyncData remote : remoteCategories) {

            CategoryLocal local = categoryRepo.findByServerId(remote.id()).orElse(null);

            if (local == null) {
                // --- No canonical mapping yet → INSERT mapped entity -----------
                CategoryLocal newLocal =
                        CategorySyncDataMapper.fromSyncData(remote);

                newLocal = categoryRepo.insert(newLocal);

                System.out.printf(
                    "[CategorySyncManager] INSERTED canonical category localId=%s serverId=%s name=%s parentServerId=%s%n",
                    newLocal.getLocalId(), newLocal.getServerId(), newLocal.getName(), newLocal.getParentServerId()
                );

            } else {
                // --- Canonical exists → only update if local not dirty ----------
                if (!local.isDirty()) {
                    CategorySyncDataMapper.applyRemoteToLocal(remote, local);
                    categoryRepo.update(local);

                    System.out.printf(
                        "[CategorySyncManager] UPDATED canonical category localId=%s serverId=%s name=%s parentServerId=%s%n",
                        local.getLocalId(), local.getServerId(), local.getName(), local.getParentServerId()
                    );
                }
            }
        }
    }
}
