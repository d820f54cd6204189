/*
 * Holds one dirty flag shared by all threads, plus a per-thread syncing marker. markDirty is
 * ignored on a thread between beginSync and endSync, so writes made during a sync cycle do not
 * trigger another sync. consumeDirty reads and clears the flag in one atomic step.
 */
package at.ralrimex.core.sync.util;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SyncSignal {

    private static final AtomicBoolean dirty = new AtomicBoolean(false);
    private static final ThreadLocal<Boolean> syncing = ThreadLocal.withInitial(() -> false);

    public static void beginSync() {
        syncing.set(true);
    }

    public static void endSync() {
        syncing.set(false);
    }

    public static void markDirty() {
        if (!syncing.get()) {
            dirty.set(true);
        }
    }

    public static boolean consumeDirty() {
        return dirty.getAndSet(false);
    }

    public static void clear() {
        dirty.set(false);
    }
}
