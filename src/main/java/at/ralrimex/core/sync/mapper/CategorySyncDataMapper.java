/*
 * Converts categories between the client's local model and the sync payloads. toMutation builds an
 * outgoing mutation whose operation follows from the deleted flag and the server id, while
 * fromSyncData and applyRemoteToLocal copy server data into a new or an existing local category. A
 * parent that exists only locally is referred to by its client reference, looked up through
 * CategorySyncContext, so a child can point at a parent the server does not know yet.
 */
package at.ralrimex.core.sync.mapper;

import at.ralrimex.core.models.CategoryLocal;
import at.ralrimex.core.sync.context.CategorySyncContext;
import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.sync.kernel.SyncOperation;
import at.ralrimex.domain.sync.payload.catalog.CategorySyncData;
import at.ralrimex.domain.sync.payload.catalog.CategorySyncMutation;

import java.time.OffsetDateTime;

/**
 * Maps between client-side CategoryLocal and transport DTOs.
 */
public final class CategorySyncDataMapper {

    private CategorySyncDataMapper() {
    }

    public static CategorySyncMutation toMutation(CategoryLocal local) {
        if (local == null) {
            throw new IllegalArgumentException("local category must not be null");
        }
        if (local.getClientRef() == null) {
            throw new IllegalStateException("CategoryLocal must have clientRef before sync");
        }

        // A deleted flag wins over everything, so a deleted category with no server id still
        // yields DELETE; otherwise a missing server id means CREATE and any other case UPDATE.
        final SyncOperation operation = determineOperation(local.isDeleted(), local.getServerId());

        // If parent is local-only (serverId missing), resolve parent clientRef
        ClientEntityRef parentClientRef = null;
        // Example: parentServerId null and parentLocalId 7 sends the client reference of local
        // category 7; with parentServerId 12 only the id 12 is sent and parentClientRef stays
        // null.
        if (local.getParentServerId() == null && local.getParentLocalId() != null) {
            CategoryLocal parent = CategorySyncContext.requireCategoryByLocalId(local.getParentLocalId());
            if (parent.getClientRef() == null) {
                throw new IllegalStateException("Parent CategoryLocal has no clientRef");
            }
            parentClientRef = parent.getClientRef();
        }

        return new CategorySyncMutation(
                local.getClientRef(),
                local.getServerId(),
                parentClientRef,
                local.getParentServerId(),
                operation,
                local.getName(),
                local.getVersion());
    }

    private static SyncOperation determineOperation(boolean deleted, Long serverId) {
        if (deleted)
            return SyncOperation.DELETE;
        if (serverId == null)
            return SyncOperation.CREATE;
        return SyncOperation.UPDATE;
    }

    public static CategoryLocal fromSyncData(CategorySyncData remote) {
        if (remote == null) {
            throw new IllegalArgumentException("remote CategorySyncData must not be null");
        }

        CategoryLocal local = new CategoryLocal();
        local.setClientRef(ClientEntityRef.require(remote.clientRef()));
        // A freshly built category carries only server identity and the client reference; its
        // local id and parent local id stay null.
        local.setLocalId(null);
        local.setServerId(remote.id());
        local.setName(remote.name());

        // Only the parent server id is stored; the local parent id is left unresolved.
        local.setParentServerId(remote.parentId());
        local.setParentLocalId(null);

        // A missing server timestamp falls back to the current time, so updatedAt is never null
        // after mapping.
        local.setUpdatedAt(remote.updatedAt() != null ? remote.updatedAt() : OffsetDateTime.now());
        local.setVersion(remote.version());
        local.markSynced();
        return local;
    }

    public static void applyRemoteToLocal(CategorySyncData remote, CategoryLocal local) {
        if (remote == null || local == null) {
            throw new IllegalArgumentException("remote and local must not be null");
        }
        // Client reference, local id and parent local id are left as they are; only server-owned
        // fields are overwritten.
        local.setServerId(remote.id());
        local.setName(remote.name());
        local.setParentServerId(remote.parentId());
        local.setUpdatedAt(remote.updatedAt() != null ? remote.updatedAt() : OffsetDateTime.now());
        local.setVersion(remote.version());
        local.markSynced();
    }
}
