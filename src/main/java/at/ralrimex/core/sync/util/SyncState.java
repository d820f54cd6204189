/*
 * Connection states that the coordinator reports to its listener.
 */
package at.ralrimex.core.sync.util;

public enum SyncState {
    OFFLINE,
    ONLINE,
    SYNCING
}
