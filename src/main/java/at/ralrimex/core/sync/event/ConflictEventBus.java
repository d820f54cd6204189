/*
 * Holds one static list of listeners shared by the whole process and calls each of them in
 * registration order whenever conflicts are reported as changed.
 */
package at.ralrimex.core.sync.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ConflictEventBus {

    private ConflictEventBus() {}

    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static void register(Listener listener) {
        
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void fireConflictsChanged() {
        
        // The loop reads a copy-on-write snapshot, so a listener may unregister itself mid-fire.
        // An exception from one listener is swallowed so the rest still run.
        for (Listener listener : listeners) {
            try {
                listener.onConflictsChanged();
            } catch (Exception ignored) {
            }
        }
    }

    public static void unregister(Listener listener) {
        listeners.remove(listener);
    }

    public interface Listener {
        void onConflictsChanged();
    }
}
