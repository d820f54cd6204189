/*
 * Converts orders and their lines between the client's local models and the sync payloads. For
 * outgoing data, toMutation picks DELETE, CREATE, a status-only UPDATE or a full UPDATE, and for
 * CREATE it embeds line mutations built by toLineMutation. Both look up related customers, orders,
 * products and units through the sync context classes. For incoming data, fromSyncData and
 * applyRemoteToLocal share map for the order fields, while lineFromSyncData and the line overload
 * of applyRemoteToLocal take local ids that the caller has already resolved. A null return from
 * either mutation builder means there is nothing to send.
 */
package at.ralrimex.core.sync.mapper;

import at.ralrimex.core.models.CustomerLocal;
import at.ralrimex.core.models.OrderLineLocal;
import at.ralrimex.core.models.OrderLocal;
import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.sync.context.CustomerSyncContext;
import at.ralrimex.core.sync.context.OrderSyncContext;
import at.ralrimex.core.sync.context.ProductSyncContext;
import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.orders.enums.OrderStatus;
import at.ralrimex.domain.sync.kernel.SyncOperation;
import at.ralrimex.domain.sync.payload.orders.OrderLineSyncData;
import at.ralrimex.domain.sync.payload.orders.OrderLineSyncMutation;
import at.ralrimex.domain.sync.payload.orders.OrderSyncData;
import at.ralrimex.domain.sync.payload.orders.OrderSyncMutation;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;

/**
 * Maps between client-side models and transport DTOs for the Order aggregate.
 */
public final class OrderSyncDataMapper {

    private OrderSyncDataMapper() {
        // utility
    }

    // =====================================================================
    // ORDER: LOCAL → SYNC
    // =====================================================================

    public static OrderSyncMutation toMutation(OrderLocal local) {
        // A null order fails here with IllegalArgumentException before the clientRef check can
        // touch it.
        require(local);
        requireClientRef(local);

        // local-only + deleted => nothing to send
        if (local.isDeleted() && local.getServerId() == null) {
            return null;
        }

        var operation = determineOperation(local.isDeleted(), local.getServerId());
        if (operation == null)
            return null;

        // DELETE
        if (operation == SyncOperation.DELETE) {
            requireServerId(local);
            // A DELETE carries only identity, base version and timestamp; all nine payload fields
            // and the line list are null.
            return new OrderSyncMutation(
                    local.getClientRef(),
                    local.getServerId(),
                    SyncOperation.DELETE,
                    null, null, null, null, null, null, null, null, null, // customer, createdBy, title, etc.
                    null, // lines
                    local.getVersion(), // baseVersion
                    local.getUpdatedAt());
        }

        // Resolve customer serverId
        Long customerServerId = null;
        // The customer is looked up by local id and its server id is used as it is, so a customer
        // that is not yet synced yields a null customer id in the mutation.
        if (local.getCustomerLocalId() != null) {
            CustomerLocal c = CustomerSyncContext.requireCustomerByLocalId(local.getCustomerLocalId());
            customerServerId = c.getServerId();
        }

        // CREATE
        if (operation == SyncOperation.CREATE) {
            // Lines are fetched by the order's local id and embedded only on CREATE; both UPDATE
            // forms below send null for lines.
            List<OrderLineLocal> localLines = OrderSyncContext.findLinesByOrderLocalId(local.getLocalIdValue());

            // Deleted lines without a server id map to null and are filtered out; a line whose
            // product has no server id makes toLineMutation throw, which aborts the whole order.
            List<OrderLineSyncMutation> lineMutations = localLines.stream()
                    .map(OrderSyncDataMapper::toLineMutation)
                    .filter(Objects::nonNull)
                    .toList();

            // An order whose lines all drop out, or that has none, is not sent at all; the caller
            // sees null, just as for a local-only delete.
            if (lineMutations.isEmpty()) {
                return null;
            }

            // createdBy and status are sent only on CREATE; the server id and base version are
            // null because the order does not exist on the server yet.
            return new OrderSyncMutation(
                    local.getClientRef(),
                    null,
                    SyncOperation.CREATE,
                    customerServerId,
                    local.getCreatedByServerId(),
                    local.getTitle(),
                    local.getExternalReference(),
                    local.getExpectedPickupAt(),
                    local.getStatus(),
                    local.getNotes(),
                    local.getAssignedDeviceId(),
                    local.getAssignedLocationId(),
                    lineMutations,
                    null, // baseVersion
                    local.getUpdatedAt());
        }

        // UPDATE – status-only or partial edit
        String status = local.getStatus();
        // READY_FOR_PICKUP, CANCELLED and CONVERTED are treated as transitions, and only status,
        // base version and timestamp are sent. Example: status "CANCELLED" gives a mutation with
        // every edit field null, while any other status, or null, takes the full path below, which
        // sends no status.
        boolean statusOnly = OrderStatus.READY_FOR_PICKUP.name().equals(status) ||
                OrderStatus.CANCELLED.name().equals(status) ||
                OrderStatus.CONVERTED.name().equals(status);

        if (statusOnly) {
            return new OrderSyncMutation(
                    local.getClientRef(),
                    local.getServerId(),
                    SyncOperation.UPDATE,
                    null, null, null, null, null,
                    status,
                    null, null, null,
                    null,
                    local.getVersion(), // baseVersion
                    local.getUpdatedAt());
        }

        // Full UPDATE – title, notes, pickup-time, assignment
        return new OrderSyncMutation(
                local.getClientRef(),
                local.getServerId(),
                SyncOperation.UPDATE,
                customerServerId,
                null, // createdBy
                local.getTitle(),
                local.getExternalReference(),
                local.getExpectedPickupAt(),
                null, // status
                local.getNotes(),
                local.getAssignedDeviceId(),
                local.getAssignedLocationId(),
                null, // lines
                local.getVersion(), // baseVersion
                local.getUpdatedAt());
    }

    public static OrderLineSyncMutation toLineMutation(OrderLineLocal local) {
        require(local);
        requireClientRef(local);

        // A line deleted before it reached the server gets null here and is dropped by the nonNull
        // filter in toMutation.
        var operation = determineOperation(local.isDeleted(), local.getServerId());
        if (operation == null)
            return null;

        // Resolve parent order refs (clientRef-first)
        OrderLocal parent = OrderSyncContext.requireOrderByLocalId(local.getOrderLocalId());
        // Parent order and product are resolved before the operation split, so a DELETE also fails
        // when the product has no server id.
        Long orderServerId = parent.getServerId(); // may be null if parent not created yet
        ClientEntityRef orderClientRef = parent.getClientRef();

        // Resolve product + unit
        ProductLocal product = ProductSyncContext.requireProductByLocalId(local.getProductLocalId());
        // Unlike the unit, the product must already be on the server; the unit server id may stay
        // null.
        if (product.getServerId() == null) {
            throw new IllegalStateException(
                    "Cannot sync OrderLine: product not yet synced (localId=" + local.getProductLocalId() + ")");
        }
        Long productServerId = product.getServerId();

        Long unitServerId = null;
        if (local.getProductUnitLocalId() != null) {
            ProductUnitLocal unit = ProductSyncContext.requireUnitByLocalId(local.getProductUnitLocalId());
            unitServerId = unit.getServerId(); // may be null
        }

        // DELETE
        if (operation == SyncOperation.DELETE) {
            requireServerId(local);
            // The parent's version is sent as the base version, not the line's; the line's own
            // version goes last.
            return new OrderLineSyncMutation(
                    local.getClientRef(),
                    local.getServerId(),
                    orderServerId,
                    orderClientRef,
                    SyncOperation.DELETE,
                    // no payload fields
                    parent.getVersion(),
                    null, null, null, null, null, null, // productId, unitId, required qty, prepared qty, status, notes
                    local.getUpdatedAt(),
                    local.getVersion());
        }

        // CREATE
        if (operation == SyncOperation.CREATE) {
            // When the parent order is still local-only, only its client reference identifies it
            // and no parent base version is sent; for example, orderServerId null gives
            // baseVersion null, while orderServerId 55 gives the parent's version.
            return new OrderLineSyncMutation(
                    local.getClientRef(),
                    null, // serverId not known yet
                    orderServerId, // may be null if parent not synced yet
                    orderClientRef, // clientRef-first
                    SyncOperation.CREATE,
                    // create payload
                    orderServerId != null ? parent.getVersion() : null,
                    productServerId,
                    unitServerId,
                    local.getRequiredQuantity(),
                    local.getPreparedQuantity(),
                    local.getStatus(),
                    local.getNotes(),
                    local.getUpdatedAt(),
                    local.getVersion());
        }

        // UPDATE
        return new OrderLineSyncMutation(
                local.getClientRef(),
                local.getServerId(),
                orderServerId,
                orderClientRef,
                SyncOperation.UPDATE,
                parent.getVersion(), // baseVersion
                productServerId, // always required
                unitServerId, // may be null
                local.getRequiredQuantity(),
                local.getPreparedQuantity(),
                local.getStatus(),
                local.getNotes(),
                local.getUpdatedAt(),
                local.getVersion());
    }

    // =====================================================================
    // ORDER: SYNC → LOCAL
    // =====================================================================

    public static OrderLocal fromSyncData(OrderSyncData remote) {
        // Unlike the other entry points, this fails with NullPointerException on a null payload.
        Objects.requireNonNull(remote);

        OrderLocal local = new OrderLocal();
        map(remote, local);

        // Set after map because map never touches the client reference; applyRemoteToLocal
        // therefore keeps the local one.
        local.setClientRef(remote.clientRef());

        local.markSynced();
        return local;
    }

    public static void applyRemoteToLocal(OrderSyncData remote, OrderLocal local) {
        // A locally deleted order is left untouched, so a server snapshot does not undo a pending
        // delete.
        if (local.isDeleted())
            return; // never overwrite deleted local
        map(remote, local);
        local.markSynced();
    }

    /**
     * Applies a remote snapshot without marking the local order as synced.
     */
    public static void applyRemoteSnapshotPreserveLocalFlags(OrderSyncData remote, OrderLocal local) {
        // There is no deleted check and no markSynced here: fields are overwritten even on a
        // deleted order, and the local sync flags stay as they were.
        map(remote, local);
    }

    // =====================================================================
    // LINE: SYNC → LOCAL
    // =====================================================================

    public static OrderLineLocal lineFromSyncData(OrderLineSyncData remote, Long orderLocalId,
            Long productLocalId, Long unitLocalId) {
        OrderLineLocal local = new OrderLineLocal();

        local.setServerId(remote.id());
        local.setClientRef(remote.clientRef());
        // The caller resolves the parent and related local ids; this method performs no lookups.
        local.setOrderLocalId(orderLocalId);

        // Null product or unit local ids are not set, so the line keeps its default there, while
        // the server ids below are always stored.
        if (productLocalId != null)
            local.setProductLocalId(productLocalId);
        if (unitLocalId != null)
            local.setProductUnitLocalId(unitLocalId);

        local.setProductServerId(remote.productId());
        local.setProductUnitServerId(remote.productUnitId());

        local.setRequiredQuantity(remote.requiredQuantity());
        local.setPreparedQuantity(remote.preparedQuantity());
        local.setStatus(remote.status());
        local.setNotes(remote.notes());

        local.setUpdatedAt(orNow(remote.updatedAt()));
        // A missing version becomes 0 and a missing timestamp becomes the current time.
        local.setVersion(remote.version() != null ? remote.version() : 0);

        local.markSynced();
        return local;
    }

    public static void applyRemoteToLocal(OrderLineSyncData remote, OrderLineLocal local,
            Long productLocalId, Long unitLocalId) {
        // Skipped for locally deleted lines, as in the order overload; the client reference and
        // the order local id are never changed here.
        if (local.isDeleted())
            return;

        local.setServerId(remote.id());

        // Passing null keeps an existing local product or unit link instead of clearing it.
        if (productLocalId != null)
            local.setProductLocalId(productLocalId);
        if (unitLocalId != null)
            local.setProductUnitLocalId(unitLocalId);

        local.setProductServerId(remote.productId());
        local.setProductUnitServerId(remote.productUnitId());

        local.setRequiredQuantity(remote.requiredQuantity());
        local.setPreparedQuantity(remote.preparedQuantity());
        local.setStatus(remote.status());
        local.setNotes(remote.notes());

        local.setUpdatedAt(orNow(remote.updatedAt()));
        local.setVersion(remote.version() != null ? remote.version() : 0);

        local.markSynced();
    }

    // =====================================================================
    // INTERNAL MAPPING (Order)
    // =====================================================================

    private static void map(OrderSyncData remote, OrderLocal local) {
        // Customer is nullable
        if (remote.customerId() != null) {
            // The lookup is by server id, and the local link changes only when a local customer
            // with that id is found.
            CustomerLocal customer = CustomerSyncContext.findCustomerByServerId(remote.customerId());
            if (customer != null) {
                local.setCustomerLocalIdSilently(customer.getLocalId());
            }
            // else leave unchanged
        } else {
            local.setCustomerLocalIdSilently(null);
        }

        local.setServerId(remote.id());
        // The payload's locationId must be present, because value() is called on it without a
        // check.
        local.setLocationId(remote.locationId().value());
        local.setCreatedByServerId(remote.createdBy());

        // Editable fields go through the Silently setters, whereas server id, location, creator,
        // timestamp and version use plain setters.
        local.setTitleSilently(remote.title());
        local.setExternalReferenceSilently(remote.externalReference());
        local.setExpectedPickupAtSilently(remote.expectedPickupAt());
        local.setStatusSilently(remote.status());
        local.setNotesSilently(remote.notes());

        local.setAssignedDeviceIdSilently(remote.assignedDeviceId());
        local.setAssignedLocationIdSilently(remote.assignedLocationId());

        local.setUpdatedAt(orNow(remote.updatedAt()));
        // A null version maps to 0 and a null updatedAt to the current time, so both fields are
        // always set after map.
        local.setVersion(remote.version() != null ? remote.version() : 0);
    }

    // =====================================================================
    // HELPERS
    // =====================================================================

    private static SyncOperation determineOperation(boolean deleted, Long serverId) {
        // Returns null for a record deleted before it had a server id, and callers treat null as
        // nothing to send. For example, deleted with serverId 9 gives DELETE, and not deleted with
        // a null server id gives CREATE.
        if (deleted && serverId == null)
            return null;
        if (deleted)
            return SyncOperation.DELETE;
        if (serverId == null)
            return SyncOperation.CREATE;
        return SyncOperation.UPDATE;
    }

    private static void require(Object o) {
        if (o == null) {
            throw new IllegalArgumentException("Entity must not be null");
        }
    }

    private static void requireClientRef(OrderLocal o) {
        if (o.getClientRef() == null) {
            throw new IllegalStateException("Missing clientRef");
        }
    }

    private static void requireClientRef(OrderLineLocal l) {
        if (l.getClientRef() == null) {
            throw new IllegalStateException("Missing clientRef");
        }
    }

    /**
     * Used only on the DELETE paths, which the null-operation guard already limits to records that
     * have a server id.
     */
    private static void requireServerId(OrderLocal o) {
        if (o.getServerId() == null) {
            throw new IllegalStateException("DELETE requires serverId");
        }
    }

    private static void requireServerId(OrderLineLocal l) {
        if (l.getServerId() == null) {
            throw new IllegalStateException("DELETE requires serverId");
        }
    }

    /**
     * Shared fallback for missing server timestamps in both order and line mapping.
     */
    private static OffsetDateTime orNow(OffsetDateTime ts) {
        return ts != null ? ts : OffsetDateTime.now();
    }
}
