/*
 * Runs data sync cycles on one background daemon thread. Each cycle checks server health, then
 * calls the category, customer, product, rental, inventory and order managers in that order, and
 * reports a SyncState and a SyncCycleResult to optional listeners. pullNowAsync always runs a
 * cycle, while syncMutationsAsync runs one only when SyncSignal's dirty flag is set and at least 2
 * s have passed since the last cycle. Otherwise it sets the flag again so the change is not lost.
 * A fair lock taken with zero wait makes a cycle that overlaps another skip instead of waiting.
 */
package at.ralrimex.core.sync.util;

import at.ralrimex.core.sync.bootstrap.DeviceBootstrapService;
import at.ralrimex.core.sync.manager.CategorySyncManager;
import at.ralrimex.core.sync.manager.CustomerSyncManager;
import at.ralrimex.core.sync.manager.InventorySyncManager;
import at.ralrimex.core.sync.manager.OrderSyncManager;
import at.ralrimex.core.sync.manager.ProductSyncManager;
import at.ralrimex.core.sync.manager.RentalSyncManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

public class SyncCoordinator {

    /**
     * Minimum gap between cycles; only mutation-triggered syncs check it, and forced pulls ignore
     * it.
     */
    private static final long MIN_SYNC_INTERVAL_MS = 2000;

    /**
     * Sent to the cycle listener. success is true only when the server answered and all six
     * managers returned; failure holds the caught exception, or null.
     */
    public record SyncCycleResult(
            boolean reachable,
            boolean success,
            OffsetDateTime finishedAt,
            Exception failure
    ) { }

    private final ProductSyncManager productSyncManager;
    private final CustomerSyncManager customerSyncManager;
    private final CategorySyncManager categorySyncManager;
    private final RentalSyncManager rentalSyncManager;
    private final InventorySyncManager inventorySyncManager;
    private final OrderSyncManager orderSyncManager;
    private final DeviceBootstrapService deviceBootstrapService;

    private final HttpClient httpClient;
    private final String baseUrl;

    /**
     * Fair lock, but it is only tried with zero wait, so a second cycle is skipped rather than
     * queued.
     */
    private final ReentrantLock syncLock = new ReentrantLock(true);
    /**
     * A single thread runs the queued sync requests one at a time, in the order they were
     * submitted; as a daemon it does not keep the JVM alive.
     */
    private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ralrimex-sync");
        t.setDaemon(true);
        return t;
    });

    /**
     * End time in epoch milliseconds of the last attempt; it is read and written only on the sync
     * thread.
     */
    private long lastSyncTime = 0;

    /**
     * Listeners are called on the sync thread, and the state listener is also called on the
     * caller's thread when initialize fails.
     */
    private Consumer<SyncState> stateListener;
    private Consumer<SyncCycleResult> syncCycleListener;

    public SyncCoordinator(
            ProductSyncManager productSyncManager,
            CustomerSyncManager customerSyncManager,
            CategorySyncManager categorySyncManager,
            RentalSyncManager rentalSyncManager,
            InventorySyncManager inventorySyncManager,
            OrderSyncManager orderSyncManager,
            DeviceBootstrapService deviceBootstrapService,
            HttpClient httpClient,
            String baseUrl
    ) {
        this.productSyncManager = productSyncManager;
        this.customerSyncManager = customerSyncManager;
        this.categorySyncManager = categorySyncManager;
        this.rentalSyncManager = rentalSyncManager;
        this.inventorySyncManager = inventorySyncManager;
        this.orderSyncManager = orderSyncManager;
        this.deviceBootstrapService = deviceBootstrapService;
        this.httpClient = httpClient;
        // Trailing slashes are removed so the health path joins with exactly one slash; a null or
        // blank value throws here.
        this.baseUrl = normalizeBaseUrl(baseUrl);
    }

    public void initialize() {
        try {
            // A bootstrap failure is only logged and reported as OFFLINE; nothing is rethrown.
            deviceBootstrapService.bootstrap();
        } catch (Exception e) {
            System.out.println("Failed to bootstrap device: " + e.getMessage());
            emitState(SyncState.OFFLINE);
        }
    }

    /** Startup: pull even if not dirty. */
    public void pullNowAsync() {
        syncExecutor.execute(() -> syncNow(true));
    }

    /** UI mutation: only sync if dirty. */
    public void syncMutationsAsync() {
        syncExecutor.execute(() -> syncNow(false));
    }

    private void syncNow(boolean allowPullWithoutDirty) {
        if (!allowPullWithoutDirty) {
            // Reading the flag also clears it, so two queued mutation syncs cannot both see the
            // same change.
            boolean dirty = SyncSignal.consumeDirty();
            if (!dirty) {
                System.out.println("🟢 No local changes; skipping sync.");
                return;
            }
        }

        long now = System.currentTimeMillis();
        // For example, if the last cycle ended at 10,000 ms and a mutation arrives at 11,500 ms,
        // the gap is 1,500 < 2,000, so the sync is skipped and the flag is set again. Nothing here
        // reschedules it, so the next call picks it up.
        if (!allowPullWithoutDirty && now - lastSyncTime < MIN_SYNC_INTERVAL_MS) {
            System.out.println("⏳ Sync debounced.");
            SyncSignal.markDirty();
            return;
        }

        boolean locked = false;
        // The health check runs before the lock is tried; its result decides which state is
        // emitted in finally.
        boolean reachable = isServerReachable();
        boolean success = false;
        Exception failure = null;
        OffsetDateTime finishedAt = null;

        try {
            // Zero timeout, so this never blocks; an interrupt throws and is recorded as failure
            // below.
            locked = syncLock.tryLock(0, TimeUnit.MILLISECONDS);
            if (!locked) {
                System.out.println("⏳ Sync already running (lock), skipping.");
                return;
            }

            emitState(SyncState.SYNCING);
            // Marks this thread as syncing, so calls to markDirty made while the managers run do
            // not set the flag.
            SyncSignal.beginSync();

            // If the server is unreachable, no manager runs and success stays false without any
            // exception.
            if (reachable) {
                categorySyncManager.syncCategories();
                customerSyncManager.syncCustomers();
                productSyncManager.syncProducts();
                rentalSyncManager.syncRentals();
                inventorySyncManager.syncInventory();
                orderSyncManager.syncOrders();
                // Reached only if every manager returned; an exception from any one skips the ones
                // after it.
                success = true;
            }

        } catch (Exception e) {
            failure = e;
            System.out.println("Sync failed: " + e.getMessage());
        } finally {
            // finally runs on every exit from try, including the lock-skip return, so a skipped
            // attempt also updates lastSyncTime and emits a result with success false.
            finishedAt = OffsetDateTime.now(ZoneOffset.UTC);
            SyncSignal.endSync();
            lastSyncTime = System.currentTimeMillis();
            // A forced pull clears pending changes only on success. A failed mutation sync sets
            // the flag again, after endSync, so that markDirty is not ignored and the next attempt
            // retries.
            if (allowPullWithoutDirty) {
                if (success) SyncSignal.clear();
            } else if (!success) {
                SyncSignal.markDirty();
            }
            emitState(reachable ? SyncState.ONLINE : SyncState.OFFLINE);
            emitSyncCycle(new SyncCycleResult(reachable, success, finishedAt, failure));
            // The lock is released only after both listeners have been notified.
            if (locked) syncLock.unlock();
        }
    }

    /**
     * Sends a GET to baseUrl plus /actuator/health; only status 200 counts as reachable, and any
     * exception returns false.
     */
    public boolean isServerReachable() {
        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + "/actuator/health"))
                    .GET()
                    .build();

            HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
            return resp.statusCode() == 200;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Trims the value, then removes slashes one by one; for example " abc// " becomes "abc".
     */
    private static String normalizeBaseUrl(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("SyncCoordinator baseUrl must not be blank");
        }
        String normalized = value.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    public void setStateListener(Consumer<SyncState> listener) {
        this.stateListener = listener;
    }

    public void setSyncCycleListener(Consumer<SyncCycleResult> listener) {
        this.syncCycleListener = listener;
    }

    /**
     * With no listener set, the event is dropped.
     */
    private void emitState(SyncState state) {
        if (stateListener != null) stateListener.accept(state);
    }

    private void emitSyncCycle(SyncCycleResult result) {
        if (syncCycleListener != null) syncCycleListener.accept(result);
    }
}
