/*
 * Describes a rejected client mutation, with operation and reason kept as raw strings that the
 * helpers compare against fixed literals. conflictType() turns the reason into an enum, and
 * equality ignores entityId and details, so conflicts that differ only in those fields are treated
 * as duplicates.
 */
package at.ralrimex.domain.sync.kernel;

import at.ralrimex.domain.identity.ClientEntityRef;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public record SyncConflict(
        String entityType,
        ClientEntityRef clientEntityRef,
        Long entityId,
        String operation,
        String reason,
        String details
) implements Serializable {

    @JsonIgnore
    public boolean isCreateConflict() { return "CREATE".equals(operation); }

    @JsonIgnore
    public boolean isUpdateConflict() { return "UPDATE".equals(operation); }

    @JsonIgnore
    public boolean isDeleteConflict() { return "DELETE".equals(operation); }

    @JsonIgnore
    public boolean isVersionMismatch() { return "VERSION_MISMATCH".equals(reason); }

    @JsonIgnore
    public boolean isNotFound() { return "NOT_FOUND".equals(reason); }

    @JsonIgnore
    public boolean hasDetails() { return details != null && !details.isBlank(); }

    @JsonIgnore
    public ConflictType conflictType() {
        try {
            // Enum.valueOf throws NullPointerException for a null reason and
            // IllegalArgumentException for a name that matches no constant, and the catch handles
            // both. A reason that exactly matches a constant name maps to that constant, while
            // null or "timeout" yields UNEXPECTED_ERROR.
            return ConflictType.valueOf(reason);
        } catch (Exception e) {
            return ConflictType.UNEXPECTED_ERROR;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SyncConflict that)) return false;
        return Objects.equals(entityType, that.entityType) &&
                Objects.equals(clientEntityRef, that.clientEntityRef) &&
                Objects.equals(operation, that.operation) &&
                Objects.equals(reason, that.reason);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityType, clientEntityRef, operation, reason);
    }

    @Override
    public String toString() {
        // Details are appended only when non-blank, so a blank string prints the same as null.
        return "SyncConflict[entityType=" + entityType + ", clientEntityRef=" + clientEntityRef +
                ", entityId=" + entityId + ", operation=" + operation + ", reason=" + reason +
                (hasDetails() ? ", details=" + details : "") + "]";
    }
}
