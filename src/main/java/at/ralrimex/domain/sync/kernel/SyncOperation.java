/*
 * Kind of change a mutation makes; fromString trims and upper-cases its input, so " delete "
 * parses as DELETE, while null or unknown text defaults to UPDATE.
 */
package at.ralrimex.domain.sync.kernel;

public enum SyncOperation {
    CREATE,
    UPDATE,
    DELETE;

    public static SyncOperation fromString(String value) {
        if (value == null) return UPDATE;
        try {
            return SyncOperation.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return UPDATE;
        }
    }
}
