/*
 * Reason and message of a failed or conflicting sync; type() maps the reason to ConflictType and
 * falls back to UNEXPECTED_ERROR for null or unmatched reasons.
 */
package at.ralrimex.domain.sync.kernel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record SyncError(
        String reason,
        String message
) {

    @JsonIgnore
    public ConflictType type() {
        try {
            return ConflictType.valueOf(reason);
        } catch (Exception ex) {
            return ConflictType.UNEXPECTED_ERROR;
        }
    }
}
