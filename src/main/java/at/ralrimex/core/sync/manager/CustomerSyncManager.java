/*
 * Performs one two-way customer sync. Dirty local customers become mutations, except deleted rows
 * the server never knew, which are removed locally instead. Acks then assign server ids, conflicts
 * mark the matching rows as terminal and notify ConflictEventBus listeners, and server customers
 * are inserted or copied over clean rows. The cursor advances to the server time only after all of
 * this, and one more conflicts-changed event follows every run that reaches the end.
 */
package at.ralrimex.core.sync.manager;

import at.ralrimex.core.api.CustomerSyncApiClient;
import at.ralrimex.core.models.CustomerLocal;
import at.ralrimex.core.repo.interfaces.CustomerLocalRepository;
import at.ralrimex.core.sync.event.ConflictEventBus;
import at.ralrimex.core.sync.mapper.CustomerSyncDataMapper;
import at.ralrimex.core.sync.util.SyncScope;
import at.ralrimex.domain.sync.kernel.SyncAck;
import at.ralrimex.domain.sync.kernel.SyncConflict;
import at.ralrimex.domain.sync.payload.users.CustomerSyncData;
import at.ralrimex.domain.sync.payload.users.CustomerSyncMutation;
import at.ralrimex.domain.sync.payload.users.CustomerSyncRequest;
import at.ralrimex.domain.sync.payload.users.CustomerSyncResponse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.time.OffsetDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomerSyncManager {

    private static final Logger log =
            LoggerFactory.getLogger(CustomerSyncManager.class);

    private final CustomerLocalRepository repo;
    private final CustomerSyncApiClient api;
    private final SyncCursorManager cursorManager;

    public CustomerSyncManager(CustomerLocalRepository repo,
                               CustomerSyncApiClient api,
                               SyncCursorManager cursorManager) {
        this.repo = repo;
        this.api = api;
        this.cursorManager = cursorManager;
    }

    /**
     * Exceptions are caught and printed. On failure the cursor update and the closing event are
     * skipped, but hard deletes already done while building mutations are not undone.
     */
    public void syncCustomers() {

        System.out.println("👥 Syncing Customers…");

        try {

            // --- Outbound cursor ----------------------------------------------
            OffsetDateTime lastSync =
                    cursorManager.getCursor(SyncScope.CUSTOMERS);

            // --- Build outbound mutations -------------------------------------
            List<CustomerLocal> dirty = repo.findDirty();
            System.out.println("[CustomerSync] dirty count = " + dirty.size());

            // Example: of three dirty rows, one is deleted and has no serverId. That row is
            // hard-deleted here, before the server is called, and the request carries the other
            // two mutations. Because toList runs the stream at once, the deletion happens even if
            // the call below then fails.
            List<CustomerSyncMutation> mutations = dirty.stream()
                    .map(local -> {
                        // Hard-delete rule:
                        // local-only & deleted → remove locally, do NOT send
                        if (local.isDeleted() && local.getServerId() == null) {

                            System.out.printf(
                                "[CustomerSyncManager] HARD DELETE local-only customer localId=%s email=%s%n",
                                local.getLocalId(),
                                local.getEmail()
                            );

                            repo.deleteHard(local.getLocalId());
                            return null;  // do not include in request
                        }

                        return CustomerSyncDataMapper.toMutation(local);
                    })
                    .filter(m -> m != null) // drop null (the deleted local-only entity)
                    .toList();

            CustomerSyncRequest request =
                    new CustomerSyncRequest(lastSync, mutations);
            
            prettyPrintRequest(request);

            // --- Call server ---------------------------------------------------
            CustomerSyncResponse response = api.sync(request);
            
            prettyPrintResponse(response);

            // A null response or customer list stops here, before acks, conflicts, merge, cursor
            // and event, so dirty rows are resent from the same cursor next time.
            if (response == null || response.customers() == null) {
                System.out.println("⚠️ Customer sync failed or empty response.");
                return;
            }

            // --- Process ACKs --------------------------------------------------
            applyAcks(response.acks());

            // --- Apply conflicts ----------------------------------------------
            handleConflicts(response.conflicts());

            // --- Merge canonical data from server -----------------------------
            mergeServerData(response.customers());

            // --- Cursor advancement -------------------------------------------
            if (response.serverTime() != null) {
                cursorManager.advanceCursor(
                        SyncScope.CUSTOMERS,
                        response.serverTime()
                );
            }

            log.info("⏰ Advanced {} cursor from {} to {}",
                    SyncScope.CUSTOMERS, lastSync, response.serverTime());
            
            // Fired once per finished run even with no conflicts, in addition to the per-conflict
            // events from handleConflicts, so listeners also learn of rows changed by acks and
            // merges.
            ConflictEventBus.fireConflictsChanged();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The terminal check below only sees conflicts marked in earlier runs, because handleConflicts
     * runs after this method. Such rows keep their state even when the server reports APPLIED.
     */
    private void applyAcks(List<SyncAck> acks) {

        if (acks == null || acks.isEmpty()) return;

        for (SyncAck ack : acks) {

            // Only process Customer ACKs
            if (!"Customer".equals(ack.entityType()) ||
                    ack.clientEntityRef() == null) {
                continue;
            }
            
            // Resolve Customer using clientEntityRef (ClientRefId value)
            CustomerLocal local = repo.findByClientRef(ack.clientEntityRef());

            if (local == null) continue;
            
            // Do not auto-apply changes to terminal conflicts
            if (local.isTerminalConflict()) {
                continue;
            }

            // --- ACK APPLIED → assign canonical serverId ---------------------
            if ("APPLIED".equals(ack.status())) {

                local.setServerId(ack.serverId());
                local.markSynced();
                repo.save(local);

                System.out.printf(
                    "[CustomerSyncManager] ACK APPLIED localId=%s serverId=%s email=%s%n",
                    local.getLocalId(),
                    local.getServerId(),
                    local.getEmail()
                );
            }
        }
    }

    /**
     * Each server customer is matched first by server id and otherwise by the client reference
     * echoed back, so a row whose server id was never stored is found rather than duplicated. No
     * match inserts a new row, a dirty match is skipped so pending edits survive, and a clean
     * match is overwritten. Only isDirty decides here; terminal-conflict rows get no special
     * treatment.
     */
    private void mergeServerData(List<CustomerSyncData> remoteList) {

        if (remoteList == null || remoteList.isEmpty()) return;

        for (CustomerSyncData remote : remoteList) {

            // 1) Prefer canonical serverId if provided
            CustomerLocal local = repo.findByServerId(remote.id());

            // 2) If missing and clientRef is provided, try resolving by clientRef
            if (local == null && remote.clientRef() != null) {
                local = repo.findByClientRef(remote.clientRef());
            }

            // --- CASE 1: no local row → create canonical row ----------------
            if (local == null) {
                CustomerLocal created =
                        CustomerSyncDataMapper.fromSyncData(remote);
                repo.save(created);
                System.out.printf(
                    "[CustomerSyncManager] INSERTED canonical customer localId=%s serverId=%s email=%s%n",
                    created.getLocalId(),
                    created.getServerId(),
                    created.getEmail()
                );
                continue;
            }

            // --- CASE 2: local exists but is dirty → do NOT overwrite --------
            if (local.isDirty()) continue;

            // --- CASE 3: local is clean → override with canonical server ----
            CustomerSyncDataMapper.applyRemoteToLocal(remote, local);
            repo.save(local);

            System.out.printf(
                "[CustomerSyncManager] UPDATED canonical customer localId=%s serverId=%s email=%s%n",
                local.getLocalId(),
                local.getServerId(),
                local.getEmail()
            );
        }
    }
    
    /**
     * Matches each Customer conflict to its local row by client reference, prints it, and stores
     * the server's reason and details on that row as a terminal conflict. Conflicts of other
     * types, without a reference, or with no matching row are skipped with no output.
     */
    private void handleConflicts(List<SyncConflict> conflicts) {

        if (conflicts == null || conflicts.isEmpty()) return;

        System.out.println("⚠️ Customer conflicts:");

        for (SyncConflict c : conflicts) {

            // Only handle Customer conflicts
            if (!"Customer".equals(c.entityType()) || c.clientEntityRef() == null) {
                continue;
            }
            
            // resolve by ClientRefId from the conflict
            CustomerLocal local = repo.findByClientRef(c.clientEntityRef());

            if (local == null) {
                // Could not match a local customer for this conflict; ignore
                continue;
            }

            System.out.printf(
                "   - [%s] localId=%s op=%s reason=%s%n",
                c.entityType(),
                local.getLocalId(),
                c.operation(),
                c.reason()
            );

            // Mark as terminal conflict, keep record intact.
            local.markTerminalConflict(c.reason(), c.details());
            // Saved before the event fires, so listeners that reread the repository see the new
            // conflict state.
            repo.save(local);
         
            // One event per matched conflict: two conflicts in a response give two events here,
            // plus the one at the end of syncCustomers.
            ConflictEventBus.fireConflictsChanged();
        }
    }
    
    /**
     * Serialisation errors are swallowed with no output, unlike the category manager, which prints
     * a warning.
     */
    private void prettyPrintResponse(CustomerSyncResponse response) {
        try {
            ObjectMapper mapper = new ObjectMapper()
                    .findAndRegisterModules()
                    .enable(SerializationFeature.INDENT_OUTPUT);

            System.out.println("👥 CUSTOMER SYNC RESPONSE:\n" +
                    mapper.writeValueAsString(response));

        } catch (Exception ignored) {}
    }
    
    /**
     * Prints the exact request about to be sent, after hard deletes have already run. Any
     * serialisation error is ignored.
     */
    private void prettyPrintRequest(CustomerSyncRequest request) {
        try {
            ObjectMapper mapper = new ObjectMapper()
                    .findAndRegisterModules()
                    .enable(SerializationFeature.INDENT_OUTPUT);

            System.out.println("=== OUTGOING CustomerSyncRequest ===");
            System.out.println(mapper.writeValueAsString(request));
        } catch (Exception ignored) {}
    }

}
