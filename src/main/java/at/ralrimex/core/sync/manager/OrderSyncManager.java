package at.ralrimex.core.sync.manager;

import at.ralrimex.core.api.OrderSyncApiClient;
import at.ralrimex.core.models.OrderLineLocal;
import at.ralrimex.core.models.OrderLocal;
import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.repo.interfaces.CustomerLocalRepository;
import at.ralrimex.core.repo.interfaces.OrderLineLocalRepository;
import at.ralrimex.core.repo.interfaces.OrderLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductUnitLocalRepository;
import at.ralrimex.core.sync.context.CustomerSyncContext;
import at.ralrimex.core.sync.context.OrderSyncContext;
import at.ralrimex.core.sync.context.ProductSyncContext;
import at.ralrimex.core.sync.event.ConflictEventBus;
import at.ralrimex.core.sync.mapper.OrderSyncDataMapper;
import at.ralrimex.core.sync.util.SyncScope;
import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.orders.enums.OrderStatus;
import at.ralrimex.domain.sync.kernel.SyncAck;
import at.ralrimex.domain.sync.kernel.SyncConflict;
import at.ralrimex.domain.sync.kernel.SyncOperation;
import at.ralrimex.domain.sync.payload.orders.OrderLineSyncData;
import at.ralrimex.domain.sync.payload.orders.OrderLineSyncMutation;
import at.ralrimex.domain.sync.payload.orders.OrderSyncData;
import at.ralrimex.domain.sync.payload.orders.OrderSyncMutation;
import at.ralrimex.domain.sync.payload.orders.OrderSyncRequest;
import at.ralrimex.domain.sync.payload.orders.OrderSyncResponse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OrderSyncManager
 *
 * <p>Orchestrates synchronization of Orders and OrderLines between the local device database
 * and the central server.
 *
 * <p>Sync flow (high-level): <br>
 * 1) Load dirty local orders/lines (changed since last acknowledged sync). <br>
 * 2) Ensure each changed entity has a stable {@code clientEntityRef} (offline identity). <br>
 * 3) Build mutations (CREATE/UPDATE/DELETE) and send in one sync request. <br>
 * 4) Apply server acknowledgements (ACK) and conflicts. <br>
 * 5) Merge server data back into the local database. <br>
 * 6) Advance ORDERS scope cursor ({@code lastSyncAt}) and broadcast conflict changes.
 *
 * <p>Scope rule: An order and its lines must be synchronized consistently: <br>
 * - Orders and Order Lines share one sync scope ({@link SyncScope#ORDERS}). <br>
 * - The sync cursor for orders must only advance for changes that have actually been acknowledged
 * by the server (never for purely local changes). <br>
 * - A line is safe to send only if the parent order has already been acknowledged by the server
 * (order.serverId != null) OR the order is being created in the same request (embedded lines).
 *
 * <p>Design decisions are marked inline with // ✅.
 */
public final class OrderSyncManager {

  /**
   * The logger is shared by the whole class; the request and response are logged in full at info
   * level on every run.
   */
  private static final Logger log = LoggerFactory.getLogger(OrderSyncManager.class);

  // ✅ DESIGN DECISION: Stable entity type identifiers used by server + sync protocol
  private static final String ENTITY_ORDER = "Order";
  /**
   * These strings must match the server's entityType values exactly, since ACKs and conflicts are
   * routed by equals().
   */
  private static final String ENTITY_ORDER_LINE = "OrderLine";
  private static final String ACK_STATUS_APPLIED = "APPLIED";

  // Local repositories (offline-first)
  private final OrderLocalRepository orderRepo;
  private final OrderLineLocalRepository lineRepo;
  private final ProductLocalRepository productRepo;
  private final ProductUnitLocalRepository unitRepo;
  private final CustomerLocalRepository customerRepo;

  // Remote API client (single round trip: orders + lines + ack + server changes)
  private final OrderSyncApiClient api;

  // Central authority for last successful cursor per scope (see SyncCursorManager)
  private final SyncCursorManager cursorManager;

  /**
   * Constructor-based injection of all repositories and API client.
   */
  public OrderSyncManager(
      OrderLocalRepository orderRepo,
      OrderLineLocalRepository lineRepo,
      ProductLocalRepository productRepo,
      ProductUnitLocalRepository unitRepo,
      CustomerLocalRepository customerRepo,
      OrderSyncApiClient api,
      SyncCursorManager cursorManager) {
    // Fails at construction on a missing dependency instead of later, in the middle of a sync.
    this.orderRepo = Objects.requireNonNull(orderRepo);
    this.lineRepo = Objects.requireNonNull(lineRepo);
    this.productRepo = Objects.requireNonNull(productRepo);
    this.unitRepo = Objects.requireNonNull(unitRepo);
    this.customerRepo = Objects.requireNonNull(customerRepo);
    this.api = Objects.requireNonNull(api);
    this.cursorManager = Objects.requireNonNull(cursorManager);
  }

  /**
   * Public sync entry point.
   *
   * <p>Any failure is logged and aborts the current run.
   */
  // ✅ DESIGN DECISION: One method, one responsibility: synchronize ORDERS scope end-to-end.
  public void syncOrders() {

    log.info("📦 Syncing Orders");

    // Every step below writes to the repositories as it goes, so an exception after applyAcks
    // leaves earlier ACK and conflict updates persisted while the cursor stays put; the next run
    // requests from the old cursor and merges those rows again.
    try {
      // ============================================================
      // 0) Initialize contexts (shared lookups for this sync run)
      // ============================================================
      // ✅ DESIGN DECISION: Contexts prevent repeated repository scans / DB hits and provide stable in-memory maps
      // for mapping server IDs ↔ local IDs during merge (products, units, customers, orders, lines).
      ProductSyncContext.init(productRepo, unitRepo);
      // Contexts must be initialised before mergeServerData, because mergeLines resolves products
      // and units through ProductSyncContext lookups.
      OrderSyncContext.init(orderRepo, lineRepo);
      CustomerSyncContext.init(customerRepo);

      // ============================================================
      // 1) Determine incremental sync cursor
      // ============================================================
      // ✅ KEY DECISION: Incremental sync uses a server-time boundary (ISO-8601 OffsetDateTime) to avoid reloading
      // the entire dataset.
      // IMPORTANT: Cursor must only advance for changes acknowledged by the server (no silent skipping).
      OffsetDateTime lastSyncAt = cursorManager.getCursor(SyncScope.ORDERS);

      // ============================================================
      // 2) Load local dirty orders and lines (outgoing changes)
      // ============================================================
      // Dirty means: changed while offline or after last ACK.
      // ✅ DESIGN DECISION: Only dirty Orders/Lines are included in the request (minimal network).
      List<OrderLocal> dirtyOrders = orderRepo.findDirty().stream().filter(this::isSyncable).toList();

      // A line whose parent has no serverId is dropped here, so lines of a new order travel only
      // embedded in the parent's CREATE mutation.
      List<OrderLineLocal> dirtyLines =
          lineRepo.findDirty().stream().filter(this::isSyncableLine).toList();

      // ============================================================
      // 3) Ensure stable offline identities (clientEntityRef) for dirty entities
      // ============================================================
      // ✅ KEY DECISION: clientEntityRef is the offline identity (UUID) that allows CREATE mutations to be processed
      // while serverId is still null. Server echoes it back in ACK/conflicts for matching.
      ensureClientRefs(dirtyOrders, dirtyLines);

      // ============================================================
      // 4) Build mutations (nested lines included where required)
      // ============================================================
      List<OrderSyncMutation> orderMutations = buildOrderMutations(dirtyOrders);
      // The parent checks below repeat the isSyncableLine filter, so lines reaching this builder
      // already have a known, unconflicted parent with a serverId.
      List<OrderLineSyncMutation> lineMutations = buildOrderLineMutations(dirtyLines);

      // ============================================================
      // 5) Send sync request (single round-trip)
      // ============================================================
      OrderSyncRequest request = new OrderSyncRequest(lastSyncAt, orderMutations, lineMutations);

      // Debug/observability output
      logRequest(request);
      prettyPrintRequest(request);

      // ============================================================
      // 6) Execute sync
      // ============================================================
      OrderSyncResponse response = api.sync(request);

      // A null response ends the run here without touching ACKs, conflicts, merge or the cursor,
      // and without firing the conflict event; the finally block still clears the contexts.
      if (response == null) return;

      // ============================================================
      // 7) Apply ACKs + Conflicts
      // ============================================================
      prettyPrintResponse(response);

      // ✅ DESIGN DECISION: ACK updates local metadata (serverId/version/syncFlags).
      applyAcks(response.safeAcks());

      // ✅ DESIGN DECISION: Conflicts are persisted as local hybrid flags (RETRYABLE vs TERMINAL),
      // so UI can prompt and later syncs can skip conflicted entities until the user resolves them.
      applyConflicts(response.safeConflicts());

      // ============================================================
      // 8) Merge server snapshot data back into local DB
      // ============================================================
      // Policy: Order header changes move as one unit (lines inside order payload).
      mergeServerData(response.safeOrders());

      // ============================================================
      // 9) Advance cursor ONLY after successful acknowledged sync
      // ============================================================
      // ✅ DESIGN DECISION: cursor advances only after successful ACK handling + merge.
      // This prevents silent skipping and avoids advancing after partial failures.
      if (response.serverTime() != null) {
        // The cursor only moves when the server sends a time, so a response without serverTime
        // keeps the old boundary and the next run re-fetches the same window.
        cursorManager.advanceCursor(SyncScope.ORDERS, response.serverTime());
      }

      log.info(
          "⏰ Advanced {} cursor from {} to {}",
          SyncScope.ORDERS,
          lastSyncAt,
          response.serverTime());

      // ============================================================
      // 10) Broadcast conflict changes (UI listeners)
      // ============================================================
      // ✅ DESIGN DECISION: UI-independent event bus notifies UI listeners.
      ConflictEventBus.fireConflictsChanged();

    } catch (Exception ex) {
      // ✅ KEY DECISION: Sync is best-effort; any exception aborts this run but keeps local data intact.
      // Since cursor advances only after success, the next run can retry from the last acknowledged cursor.
      log.error("Order sync failed", ex);

    } finally {
      // ✅ DESIGN DECISION: Always clear global contexts to prevent memory leaks and stale maps.
      OrderSyncContext.clear();
      ProductSyncContext.clear();
      CustomerSyncContext.clear();
    }
  }

  // ============================================================
  // Mutation builders
  // ============================================================

  // ✅ KEY DECISION: For CREATE operations we embed all current local lines into order mutation,
  // so order + lines arrive at the server together.
  private List<OrderSyncMutation> buildOrderMutations(List<OrderLocal> dirtyOrders) {

    List<OrderSyncMutation> mutations = new ArrayList<>();

    for (OrderLocal order : dirtyOrders) {

      // ✅ DESIGN DECISION: Only send orders that are currently syncable (existing serverId OR create with embedded lines).
      if (!shouldSendOrderMutation(order)) continue;

      OrderSyncMutation base = OrderSyncDataMapper.toMutation(order);
      if (base == null) continue;

      // CREATE versus UPDATE is decided by the mapper's operation, not by serverId directly.
      boolean isCreate = base.operation() == SyncOperation.CREATE;

      if (isCreate) {
        // ✅ KEY DECISION: Pull all local lines (even those not individually dirty) so the CREATE request is complete.
        List<OrderLineLocal> localLines = lineRepo.findByOrderLocalId(order.getLocalIdValue());

        List<OrderLineSyncMutation> embeddedLines =
            localLines.stream()
                .map(OrderSyncDataMapper::toLineMutation)
                .filter(Objects::nonNull)
                .toList();

        // ✅ DESIGN DECISION: Re-construct OrderSyncMutation with embedded lines (keeps mapper independent from repositories).
        OrderSyncMutation withLines =
            new OrderSyncMutation(
                base.clientEntityRef(),
                base.id(),
                base.operation(),
                base.customerId(),
                base.createdBy(),
                base.title(),
                base.externalReference(),
                base.expectedPickupAt(),
                base.status(),
                base.notes(),
                base.assignedDeviceId(),
                base.assignedLocationId(),
                embeddedLines,
                base.expectedOrderVersion(),
                base.updatedAt());

        mutations.add(withLines);
      } else {
        // Orders can be updated without line payload.
        mutations.add(base);
      }
    }

    return mutations;
  }

  // ✅ KEY DECISION: Line mutations are "standalone". The server must ensure the parent order exists.
  // We therefore only send lines if:
  // - parent order is not conflicted
  // - line not conflicted
  // - parent order has a serverId (meaning parent is already acknowledged / exists on server)
  private List<OrderLineSyncMutation> buildOrderLineMutations(List<OrderLineLocal> dirtyLines) {

    List<OrderLineSyncMutation> mutations = new ArrayList<>();

    for (OrderLineLocal line : dirtyLines) {

      // ✅ KEY DECISION: If parent order is conflicted, skip its lines to avoid propagating invalid changes.
      OrderLocal parent = orderRepo.findByLocalId(line.getOrderLocalId());
      if (parent != null && parent.hasConflict()) {
        log.debug(
            "Skipping line localId={} because parent order localId={} is conflicted",
            line.getLocalId(),
            parent.getLocalIdValue());
        continue;
      }

      // ✅ DESIGN DECISION: If the line itself is conflicted, never send it again automatically.
      if (line.hasConflict()) {
        log.debug("Skipping conflicted order line localId={}", line.getLocalId());
        continue;
      }

      // ✅ KEY DECISION: Only sync standalone lines AFTER parent order has been acknowledged by the server.
      // Otherwise server cannot be sure the parent exists (consistency + cursor integrity).
      if (parent != null && parent.getServerId() == null) continue;

      OrderLineSyncMutation m = OrderSyncDataMapper.toLineMutation(line);
      if (m != null) {
        mutations.add(m);
      }
    }

    return mutations;
  }

  // ============================================================
  // ACK / conflict application
  // ============================================================

  // ✅ DESIGN DECISION: ACKs mark the acknowledged local entities as synced.
  private void applyAcks(List<SyncAck> acks) {
    if (acks == null || acks.isEmpty()) return;

    for (SyncAck ack : acks) {

      // ACKs are matched only by clientEntityRef, so an ACK without one cannot be applied and is
      // skipped.
      if (ack == null || ack.clientEntityRef() == null) continue;

      // ✅ DESIGN DECISION: Only APPLIED ACKs modify local state.
      if (!ACK_STATUS_APPLIED.equals(ack.status())) continue;

      // ✅ DESIGN DECISION: Route ACK by entityType; clientEntityRef identifies which offline entity is being acknowledged.
      if (ENTITY_ORDER.equals(ack.entityType())) {
        applyOrderAck(ack);
      } else if (ENTITY_ORDER_LINE.equals(ack.entityType())) {
        applyOrderLineAck(ack);
      }
    }
  }

  private void applyOrderAck(SyncAck ack) {

    // An ACK for a ref no longer present locally is ignored.
    OrderLocal local = orderRepo.findByClientRef(ack.clientEntityRef().value());
    if (local == null) return;

    // The operation arrives as a string and is compared to the enum name, so the match is
    // case-sensitive.
    boolean isDelete = SyncOperation.DELETE.name().equals(ack.operation());

    if (isDelete) {
      // ✅ KEY DECISION: ACK(DELETE) marks the order and all its lines DELETED + SYNCED
      // only after the server confirmed the deletion.
      local.markDeleted();
      local.markSynced();

      // The order's lines are marked DELETED and SYNCED too, so they are not sent on their own
      // later; each line is saved before the order.
      for (OrderLineLocal l : lineRepo.findByOrderLocalId(local.getLocalIdValue())) {
        l.markDeleted();
        l.markSynced();
        lineRepo.update(l);
      }
      orderRepo.update(local);
      return;
    }

    // ✅ DESIGN DECISION: ACK(UPSERT) reconciles serverId + version (optimistic locking updates).
    // IMPORTANT: localId MUST remain stable (no key swapping).
    if (ack.serverId() != null) {
      // A null serverId or version in the ACK keeps the existing local value.
      local.setServerId(ack.serverId());
    }
    if (ack.serverVersion() != null) {
      local.setVersion(ack.serverVersion());
    }

    // ✅ DESIGN DECISION: markSynced() clears the local sync flags.
    local.markSynced();
    orderRepo.update(local);
  }

  private void applyOrderLineAck(SyncAck ack) {

    OrderLineLocal local = lineRepo.findByClientRef(ack.clientEntityRef().value());
    if (local == null) return;

    boolean isDelete = SyncOperation.DELETE.name().equals(ack.operation());

    if (isDelete) {
      // ✅ KEY DECISION: Lines are hard-deleted instead of being marked DELETED locally.
      // Deleting a line never changes identity of another line, so localId stability is preserved.
      lineRepo.deleteHard(local.getLocalId());
      return;
    }

    // ✅ KEY DECISION: ACK(UPSERT) binds serverId + fixes lifecycle (SYNCED) via markSynced().
    if (ack.serverId() != null) {
      local.setServerId(ack.serverId());
    }
    if (ack.serverVersion() != null) {
      local.setVersion(ack.serverVersion());
    }
    local.markSynced();
    lineRepo.update(local);
  }

  // ✅ DESIGN DECISION: Conflicts are stored locally (RETRYABLE/TERMINAL) rather than silently destroyed.
  // This preserves intent/data until the operator resolves the conflict.
  private void applyConflicts(List<SyncConflict> conflicts) {
    if (conflicts == null || conflicts.isEmpty()) return;

    boolean changed = false;

    for (SyncConflict c : conflicts) {

      // A null reason counts as retryable.
      boolean terminal = isTerminalConflictReason(c.reason());

      // Orders conflicts
      if (ENTITY_ORDER.equals(c.entityType())) {

        // The clientEntityRef is preferred; entityId is treated as the serverId only when no ref
        // was echoed.
        OrderLocal local =
            c.clientEntityRef() != null
                ? orderRepo.findByClientRef(c.clientEntityRef().value())
                : orderRepo.findByServerId(c.entityId());

        if (local == null) continue;

        if (terminal) local.markTerminalConflict(c.reason(), c.details());
        else local.markRetryableConflict(c.reason(), c.details());

        // The timestamp is bumped so the conflict marking counts as a local change.
        local.setUpdatedAt(OffsetDateTime.now(ZoneOffset.UTC));
        orderRepo.update(local);
        changed = true;
      }

      // Lines conflicts
      if (ENTITY_ORDER_LINE.equals(c.entityType())) {

        OrderLineLocal local =
            c.clientEntityRef() != null
                ? lineRepo.findByClientRef(c.clientEntityRef().value())
                : lineRepo.findByServerId(c.entityId());

        if (local == null) continue;

        if (terminal) local.markTerminalConflict(c.reason(), c.details());
        else local.markRetryableConflict(c.reason(), c.details());

        local.setUpdatedAt(OffsetDateTime.now(ZoneOffset.UTC));
        lineRepo.update(local);
        changed = true;
      }
    }

    // syncOrders fires this event again at the end of the run, so listeners can be notified twice
    // in one run.
    if (changed) {
      // ✅ DESIGN DECISION: UI-independent event-bus notifies UI layers without coupling to any toolkit.
      ConflictEventBus.fireConflictsChanged();
    }
  }

  // ============================================================
  // Server merge
  // ============================================================

  // ✅ KEY DECISION: Incremental cursor-based sync uses JOIN-FETCH style transfer:
  // Order payload includes its lines. Therefore order merge must also be "fat": order + lines.
  private void mergeServerData(List<OrderSyncData> orders) {
    if (orders == null || orders.isEmpty()) return;

    for (OrderSyncData remote : orders) {

      if (remote == null) continue;

      // ✅ DESIGN DECISION: Match by serverId first (covers active entities), then clientRef fallback
      // (covers "server-known refs" when serverId lookup cannot resolve).
      OrderLocal local = orderRepo.findByServerId(remote.id());
      if (local == null && remote.clientRef() != null) {
        local = orderRepo.findByClientRef(remote.clientRef().value());
      }

      // ---------------------------------------------------------
      // INSERT new order from server snapshot
      // ---------------------------------------------------------
      if (local == null) {

        OrderLocal inserted = OrderSyncDataMapper.fromSyncData(remote);
        // The returned row is used so mergeLines attaches lines to the order's persisted localId.
        inserted = orderRepo.insert(inserted);

        mergeLines(remote.safeLines(), inserted);

        continue;
      }

      // ---------------------------------------------------------
      // Skip DELETED (terminal lifecycle state)
      // ---------------------------------------------------------
      // ✅ DESIGN DECISION: Never resurrect DELETED local rows by merging server data.
      if (local.isDeleted()) continue;

      // ---------------------------------------------------------
      // Conflict → server wins but keep conflict markers
      // ---------------------------------------------------------
      // ✅ DESIGN DECISION: Conflict state must be preserved until explicit operator resolution.
      if (local.hasConflict()) {
        // A conflicted order takes the server values, but its conflict markers stay until
        // resolved.
        OrderSyncDataMapper.applyRemoteSnapshotPreserveLocalFlags(remote, local);
        orderRepo.update(local);
      }

      // ---------------------------------------------------------
      // Clean remote update
      // ---------------------------------------------------------
      // ✅ DESIGN DECISION: If local has no pending local edits, adopt the authoritative server snapshot.
      else if (!local.isDirty()) {
        OrderSyncDataMapper.applyRemoteToLocal(remote, local);
        orderRepo.update(local);
      }

      // Always merge lines (even when order itself is dirty).
      // ✅ DESIGN DECISION: Lines can still have non-conflicting remote changes while order is locally dirty.
      mergeLines(remote.safeLines(), local);
    }
  }

  private void mergeLines(List<OrderLineSyncData> remoteLines, OrderLocal orderLocal) {

    if (remoteLines == null || remoteLines.isEmpty()) return;

    for (OrderLineSyncData lineData : remoteLines) {

      if (lineData == null) continue;

      // ✅ DESIGN DECISION: Same identity strategy as orders: serverId first, clientRef fallback.
      OrderLineLocal local = lineRepo.findByServerId(lineData.id());

      if (local == null && lineData.clientRef() != null) {
        local = lineRepo.findByClientRef(lineData.clientRef().value());
      }

      // ✅ KEY DECISION: Resolve FK dependencies via ProductSyncContext snapshots.
      // Unresolved product → line is skipped below (prevents FK violations).
      Long productLocalId = null;
      // A product or unit that the context cannot resolve leaves the local id null; that blocks
      // inserts and binding, but not the normal merge.
      if (lineData.productId() != null) {
        ProductLocal p = ProductSyncContext.findProductByServerId(lineData.productId());
        productLocalId = (p != null) ? p.getLocalId() : null;
      }

      Long unitLocalId = null;
      if (lineData.productUnitId() != null) {
        ProductUnitLocal u = ProductSyncContext.findUnitByServerId(lineData.productUnitId());
        unitLocalId = (u != null) ? u.getLocalId() : null;
      }

      // ---------------------------------------------------------
      // INSERT new order line
      // ---------------------------------------------------------
      if (local == null) {

        // Only the product is mandatory; a null unitLocalId is passed through.
        if (productLocalId == null) {
          // ✅ DESIGN DECISION: Prevent NOT NULL / FK constraint violations.
          log.warn("⏸ Skipping order line insert; unresolved product lineClientRef={}", lineData.clientRef());
          continue;
        }

        OrderLineLocal inserted =
            OrderSyncDataMapper.lineFromSyncData(
                lineData, orderLocal.getLocalIdValue(), productLocalId, unitLocalId);

        lineRepo.insert(inserted);
        continue;
      }

      // ---------------------------------------------------------
      // Skip local DELETED lines
      // ---------------------------------------------------------
      // ✅ DESIGN DECISION: DELETED is terminal locally; never merge server changes over local deletion.
      if (local.isDeleted()) continue;

      // ---------------------------------------------------------
      // Embedded line binding (ensure serverId is persisted)
      // ---------------------------------------------------------
      // ✅ KEY DECISION: A local line without serverId that the server now knows (e.g. sent embedded in a CREATE)
      // is bound here: serverId + FK + version + timestamps, then flags are cleared via markSynced().
      if (local.getServerId() == null && lineData.id() != null) {

        if (productLocalId == null) {
          log.warn(
              "❌ Cannot bind order line; unresolved product lineClientRef={} serverLineId={}",
              lineData.clientRef(),
              lineData.id());
          continue;
        }

        // DEFENSIVE FK FIX (avoid overwriting already-correct local FKs):
        if (local.getProductLocalId() == null) {
          local.setProductLocalId(productLocalId);
        }
        // The unit FK is set only when the server names a unit and the line has none, so a null
        // unitLocalId may still be written when that unit is unresolved.
        if (lineData.productUnitId() != null && local.getProductUnitLocalId() == null) {
          local.setProductUnitLocalId(unitLocalId);
        }

        local.setServerId(lineData.id());

        // DEFENSIVE server-id snapshots:
        local.setProductServerId(lineData.productId());
        local.setProductUnitServerId(lineData.productUnitId());

        // A missing server version binds as 0.
        local.setVersion(lineData.version() != null ? lineData.version() : 0);
        local.setUpdatedAt(lineData.updatedAt());

        // ✅ Single source of truth for clearing flags (prevents inconsistent state)
        local.markSynced();
        lineRepo.update(local);

        log.info("🔗 Bound embedded order line: localId={} serverId={}", local.getLocalId(), local.getServerId());
        continue;
      }

      // ---------------------------------------------------------
      // Normal FK-safe merge
      // ---------------------------------------------------------
      // ✅ DESIGN DECISION: Central field merge is done by mapper; manager focuses on identity + FK resolution.
      OrderSyncDataMapper.applyRemoteToLocal(lineData, local, productLocalId, unitLocalId);
      lineRepo.update(local);
    }
  }

  // ============================================================
  // Helpers
  // ============================================================

  // ✅ KEY DECISION: Ensure offline identity exists for each dirty entity before it can be sent.
  private void ensureClientRefs(List<OrderLocal> orders, List<OrderLineLocal> lines) {

    if (orders != null) {
      for (OrderLocal o : orders) {
        if (o == null) continue;
        if (o.getClientRef() != null) continue;

        // Existing refs are never replaced, so a ref stays stable across runs once it is assigned.
        o.setClientRef(ClientEntityRef.random());
        o.setUpdatedAt(OffsetDateTime.now(ZoneOffset.UTC));
        orderRepo.update(o);
      }
    }

    if (lines != null) {
      for (OrderLineLocal l : lines) {
        if (l == null) continue;
        if (l.getClientRef() != null) continue;

        l.setClientRef(ClientEntityRef.random());
        l.setUpdatedAt(OffsetDateTime.now(ZoneOffset.UTC));
        lineRepo.update(l);
      }
    }
  }

  // ✅ KEY DECISION: Decide whether an Order should be sent as mutation.
  private boolean shouldSendOrderMutation(OrderLocal order) {

    if (order == null) return false;

    if (order.hasConflict()) return false;

    // create allowed because embedded lines fallback
    if (order.getServerId() == null) return true;

    // ✅ UPDATE PATH
    // A deleted order is only sent once none of its lines remain undeleted.
    if (order.isDeleted()) {
      // A deleted order waits until every line is deleted; for example, with 3 lines and 1 not
      // deleted, the order is not sent.
      boolean hasRemainingNonDeletedLines =
              lineRepo.findByOrderLocalId(order.getLocalIdValue()).stream()
                      .anyMatch(line -> !line.isDeleted());
      return !hasRemainingNonDeletedLines;
    }

    // Status is compared as a string, so a null or unknown status reaches the final return and is
    // sent; only OPEN and IN_PREPARATION are held back.
    String status = order.getStatus();

    // ✅ KEY DECISION: READY_FOR_PICKUP, CANCELLED and CONVERTED are always sent.
    if (OrderStatus.READY_FOR_PICKUP.name().equals(status)) return true;

    if (OrderStatus.CANCELLED.name().equals(status)) return true;
    if (OrderStatus.CONVERTED.name().equals(status)) return true;

    // Allow only non-preparation states from device perspective.
      return !OrderStatus.OPEN.name().equals(status) && !OrderStatus.IN_PREPARATION.name().equals(status);
  }

  // ✅ DESIGN DECISION: Incremental payload contains only dirty AND syncable entities.
  private boolean isSyncable(OrderLocal order) {

    // This queries lineRepo once for each dirty order.
    if (!order.isDirty()) return false;

    // ✅ KEY DECISION: NEVER send DELETED orders without serverId.
    if (order.isDeleted()) {
      return order.getServerId() != null;
    }

    // Non-deleted orders are only sent once they have at least one local line.
    return !lineRepo.findByOrderLocalId(order.getLocalIdValue()).isEmpty();
  }

  // ✅ KEY DECISION: Only permit standalone line sync when parent order has serverId (already confirmed).
  private boolean isSyncableLine(OrderLineLocal line) {

    if (line == null || !line.isDirty()) return false;

    OrderLocal parent = orderRepo.findByLocalId(line.getOrderLocalId());

    // A line whose parent order cannot be found locally is never sent.
    if (parent == null) return false;

    if (parent.hasConflict()) return false;

    // ✅ Core sync-scope guarantee
    if (parent.getServerId() == null) return false;

    return true;
  }

  // ✅ DESIGN DECISION: Terminal conflicts stop retries until resolved by the operator.
  private static boolean isTerminalConflictReason(String reason) {
    // Matching is exact and case-sensitive; any other reason, including an unknown one, is treated
    // as retryable.
    if (reason == null) return false;
    return "VERSION_MISMATCH".equals(reason)
        || "INVALID_STATE".equals(reason)
        || "VALIDATION_ERROR".equals(reason)
        || "UNEXPECTED_ERROR".equals(reason)
        || "ERROR".equals(reason);
  }

  private void logRequest(OrderSyncRequest request) {

    log.info("📤 ORDER SYNC REQUEST PAYLOAD:");

    log.info("  orders:");
    request
        .safeOrderMutations()
        .forEach(
            o ->
                log.info(
                    "    order clientRef={} serverId={} status={}",
                    o.clientEntityRef(),
                    o.id(),
                    o.status()));

    log.info("  lines:");
    request
        .safeLineMutations()
        .forEach(
            l ->
                log.info(
                    "    line clientRef={} orderServerId={} orderClientRef={} lineServerId={}",
                    l.clientEntityRef(),
                    l.orderServerId(),
                    l.orderClientRef(),
                    l.id()));

    log.info(
        "Sending {} orderMutations and {} lineMutations",
        request.safeOrderMutations().size(),
        request.safeLineMutations().size());
  }

  private void prettyPrintResponse(OrderSyncResponse response) {
    try {
      // A new mapper is built on every call; findAndRegisterModules picks up modules on the
      // classpath, which the OffsetDateTime fields need in order to serialize.
      ObjectMapper mapper =
          new ObjectMapper()
              .findAndRegisterModules()
              .enable(SerializationFeature.INDENT_OUTPUT);

      String pretty = mapper.writeValueAsString(response);
      log.info("📈 ORDER SYNC RESPONSE PAYLOAD:\n{}", pretty);
    } catch (Exception e) {
      // Serialization failures are only logged and never abort the sync.
      log.info("⚠ Failed to pretty-print order sync response: {}", e.getMessage());
    }
  }

  private void prettyPrintRequest(OrderSyncRequest request) {
    try {
      ObjectMapper mapper =
          new ObjectMapper()
              .findAndRegisterModules()
              .enable(SerializationFeature.INDENT_OUTPUT);

      String pretty = mapper.writeValueAsString(request);
      log.info("📤 ORDER SYNC REQUEST PAYLOAD:\n{}", pretty);
    } catch (Exception e) {
      // Same as above: a failure here does not stop the request from being sent.
      log.info("⚠ Failed to pretty-print order sync request: {}", e.getMessage());
    }
  }
}
