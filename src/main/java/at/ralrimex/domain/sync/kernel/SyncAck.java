/*
 * Server acknowledgement of one client mutation, built through three factories that set the status
 * to one of three literal strings and decide whether a version or an error is attached. The is*
 * helpers compare against those same literals, so a status string changed in a factory must also
 * change in its helper. Derived helpers are hidden from JSON, so only the seven components are
 * written, and unknown incoming properties are ignored.
 */
package at.ralrimex.domain.sync.kernel;

import at.ralrimex.domain.identity.ClientEntityRef;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Objects;

/**
 * Generic server confirmation for APPLIED/CONFLICT/ERROR.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SyncAck(
        String entityType,
        ClientEntityRef clientEntityRef,
        Long serverId,
        String operation,
        String status,
        Integer serverVersion,
        SyncError error
) implements Serializable {

    public static SyncAck applied(String entityType, ClientEntityRef clientRef, Long serverId,
                                  String operation, Integer serverVersion) {
        // Applied acks carry the new server version and no error.
        return new SyncAck(entityType, clientRef, serverId, operation, "APPLIED", serverVersion, null);
    }

    public static SyncAck conflict(String entityType, ClientEntityRef clientRef, Long serverId,
                                   String operation, ConflictType type, String message) {
        // The conflict type's enum name becomes the error reason, so SyncError.type() can map it
        // back to the same constant; no server version is set.
        return new SyncAck(entityType, clientRef, serverId, operation, "CONFLICT", null,
                new SyncError(type.name(), message));
    }

    public static SyncAck error(String entityType, ClientEntityRef clientRef, Long serverId,
                                String operation, String reason, String message) {
        return new SyncAck(entityType, clientRef, serverId, operation, "ERROR", null,
                new SyncError(reason, message));
    }

    // Computed properties (not serialized)
    @JsonIgnore
    public boolean isApplied() { return "APPLIED".equals(status); }

    @JsonIgnore
    public boolean isConflict() { return "CONFLICT".equals(status); }

    @JsonIgnore
    public boolean isError() { return "ERROR".equals(status); }

    @JsonIgnore
    public boolean hasServerId() { return serverId != null; }

    @JsonIgnore
    public boolean hasReason() { return error != null && error.reason() != null; }

    /**
     * Identity is entity type, client reference and operation only, so an APPLIED ack and an ERROR
     * ack for the same mutation compare equal and collapse into one entry in a set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SyncAck that)) return false;
        return Objects.equals(entityType, that.entityType) &&
                Objects.equals(clientEntityRef, that.clientEntityRef) &&
                Objects.equals(operation, that.operation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityType, clientEntityRef, operation);
    }
}
