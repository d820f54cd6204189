package at.ralrimex.ui.sync;

import at.ralrimex.core.sync.util.SyncCoordinator;

/**
 * Triggers a background sync request when something important changes.
 */
public final class SyncAutoTrigger {

    private final SyncCoordinator coordinator;

    public SyncAutoTrigger(SyncCoordinator coordinator) {
        this.coordinator = coordinator;
    }

    /**
     * Request a sync.
     * The coordinator itself should debounce/coalesce calls.
     */
    public void requestSync() {
        // Every call is forwarded directly; this class does no debouncing of its own.
        coordinator.syncMutationsAsync();
    }

}
