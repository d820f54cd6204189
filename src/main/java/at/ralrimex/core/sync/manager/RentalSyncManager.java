/*
 * Runs one rental sync round: it collects dirty rentals and rental lines from the local
 * repositories and turns them into create, update and delete mutations. It sends them with the
 * stored RENTALS cursor through the API client, then writes the response's acks, conflicts and
 * server snapshots back into local storage. The product, rental and customer sync contexts are
 * initialized before any work and cleared in a finally block, so the product and unit lookups in
 * mergeLines work only inside syncRentals. A line whose parent rental has no server id is kept out
 * of the separate line list, and the lines of a rental the mapper marks as CREATE ride inside that
 * rental's mutation. mergeLines later binds those embedded lines once the server returns them with
 * ids. Any exception is printed and swallowed, so callers never see a failure.
 */
package at.ralrimex.core.sync.manager;

import at.ralrimex.core.api.RentalSyncApiClient;
import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.models.RentalLineLocal;
import at.ralrimex.core.models.RentalLocal;
import at.ralrimex.core.repo.interfaces.CustomerLocalRepository;
import at.ralrimex.core.repo.interfaces.InventoryTxnLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductUnitLocalRepository;
import at.ralrimex.core.repo.interfaces.RentalLineLocalRepository;
import at.ralrimex.core.repo.interfaces.RentalLocalRepository;
import at.ralrimex.core.sync.context.CustomerSyncContext;
import at.ralrimex.core.sync.context.ProductSyncContext;
import at.ralrimex.core.sync.context.RentalSyncContext;
import at.ralrimex.core.sync.event.ConflictEventBus;
import at.ralrimex.core.sync.mapper.RentalSyncDataMapper;
import at.ralrimex.core.sync.util.SyncScope;
import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.sync.kernel.SyncAck;
import at.ralrimex.domain.sync.kernel.SyncConflict;
import at.ralrimex.domain.sync.kernel.SyncOperation;
import at.ralrimex.domain.sync.payload.rentals.RentalLineSyncData;
import at.ralrimex.domain.sync.payload.rentals.RentalLineSyncMutation;
import at.ralrimex.domain.sync.payload.rentals.RentalSyncData;
import at.ralrimex.domain.sync.payload.rentals.RentalSyncMutation;
import at.ralrimex.domain.sync.payload.rentals.RentalSyncRequest;
import at.ralrimex.domain.sync.payload.rentals.RentalSyncResponse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RentalSyncManager {

	private static final Logger log =
			LoggerFactory.getLogger(RentalSyncManager.class);

	/* ================= SCOPE / STATE CONSTANTS ================= */

	private static final String SCOPE_RENTALS = "RENTALS";
	/**
	 * Acks carrying any other status are ignored by applyAcks.
	 */
	private static final String ACK_STATUS_APPLIED = "APPLIED";
	/**
	 * Matched against the entityType of both acks and conflicts.
	 */
	private static final String ENTITY_RENTAL = "Rental";
	private static final String ENTITY_RENTAL_LINE = "RentalLine";

	/* ================= DEPENDENCIES ================= */

	private final RentalLocalRepository rentalRepo;
	private final RentalLineLocalRepository lineRepo;
	private final ProductLocalRepository productRepo;
	private final ProductUnitLocalRepository unitRepo;
	private final CustomerLocalRepository customerRepo;
	private final InventoryTxnLocalRepository inventoryTxnRepo;
	private final RentalSyncApiClient api;
	private final SyncCursorManager cursorManager;

	/* ================= CONSTRUCTOR ================= */

	public RentalSyncManager(
			RentalLocalRepository rentalRepo,
			RentalLineLocalRepository lineRepo,
			ProductLocalRepository productRepo,
			ProductUnitLocalRepository unitRepo,
			CustomerLocalRepository customerRepo,
			InventoryTxnLocalRepository inventoryTxnRepo,
			RentalSyncApiClient api,
			SyncCursorManager cursorManager
	) {
		// Only rentalRepo, lineRepo and api are null-checked here; the other dependencies are
		// stored as given.
		this.rentalRepo = Objects.requireNonNull(rentalRepo, "rentalRepo");
		this.lineRepo = Objects.requireNonNull(lineRepo, "lineRepo");
		this.productRepo = productRepo;
		this.unitRepo = unitRepo;
		this.customerRepo = customerRepo;
		this.inventoryTxnRepo = inventoryTxnRepo;
		this.api = Objects.requireNonNull(api, "api");
		this.cursorManager = cursorManager;
	}

	/* ================= MAIN SYNC ================= */

	public void syncRentals() {
		System.out.println("📀 Syncing Rentals");

		try {
			// These contexts must be ready before mergeServerData, because mergeLines resolves
			// server product and unit ids through ProductSyncContext.
			ProductSyncContext.init(productRepo, unitRepo);
			RentalSyncContext.init(rentalRepo, lineRepo);
			CustomerSyncContext.init(customerRepo);

			// The stored cursor is sent as lastSyncAt; it only moves forward from the response's
			// serverTime further down.
			OffsetDateTime lastSyncAt =
					cursorManager.getCursor(SyncScope.RENTALS);

			// 1. Gather dirty local state
			List<RentalLocal> dirtyRentals = rentalRepo.findDirty().stream()
					.filter(r -> {
						// For example, a dirty, non-deleted rental with a customer but no lines
						// fails isSyncable and is logged and dropped from this round.
						boolean ok = isSyncable(r);
						if (!ok) {
							log.debug(
									"⏭ Skipping non-syncable rental localId={} dirty={} deleted={} hasLines={} serverId={}",
									r.getLocalId(),
									r.isDirty(),
									r.isDeleted(),
									hasLines(r),
									r.getServerId()
							);
						}
						return ok;
					})
					.toList();
			// Dirty lines are not filtered by isSyncable, so lines of a rental dropped above can
			// still be sent on their own if that rental already has a server id.
			List<RentalLineLocal> dirtyLines = lineRepo.findDirty();

			// Client refs are assigned and persisted before the mapper runs, so every rental and
			// line it reads already carries the ref that acks and conflicts are later looked up
			// by.
			ensureClientRefs(dirtyRentals, dirtyLines);

			// 2. Build mutations (rentals + lines)
			List<RentalSyncMutation> rentalMutations =
					buildRentalMutations(dirtyRentals);

			// Built from all dirty lines; buildRentalLineMutations leaves out those whose parent
			// has no server id.
			List<RentalLineSyncMutation> lineMutations =
					buildRentalLineMutations(dirtyLines);

			// 3. Build sync request
			RentalSyncRequest request =
					new RentalSyncRequest(
							lastSyncAt,
							rentalMutations,
							lineMutations
					);

			log.info("📤 RENTAL SYNC REQUEST PAYLOAD:");
			log.info("  rentals:");
			request.rentalChanges().forEach(r ->
					log.info(
							"    rental clientRef={} serverId={} status={}",
							r.clientEntityRef(),
							r.id(),
							r.status()
					)
			);
			log.info("  lines:");
			request.lineChanges().forEach(l ->
					log.info(
							"    line clientRef={} rentalServerId={} rentalClientRef={} lineServerId={}",
							l.clientEntityRef(),
							l.rentalServerId(),
							l.rentalClientRef(),
							l.id()
					)
			);
			log.info(
					"Sending {} rentalMutations and {} line mutations",
					rentalMutations.size(),
					lineMutations.size()
			);
			// Any exception from here on skips the cursor update, and the finally block still
			// clears the contexts.
			RentalSyncResponse response = api.sync(request);

			// A null response ends the round without touching local rows or the cursor.
			if (response == null) return;
			prettyPrintResponse(response);
			// 4. Apply server decisions
			applyAcks(response.safeAcks());
			applyConflicts(response.safeConflicts());
			mergeServerData(response.safeRentals());
			// advanceCursor would also ignore a null, so this check only skips the call.
			if (response.serverTime() != null) {
				cursorManager.advanceCursor(
						SyncScope.RENTALS,
						response.serverTime()
				);
			}
			// Logged even when serverTime was null and the cursor stayed where it was.
			log.info(
					"⏰ Advanced {} cursor from {} to {}",
					SyncScope.RENTALS,
					lastSyncAt,
					response.serverTime()
			);
			// Fired on every successful round; applyConflicts may already have fired once if it
			// changed rows.
			ConflictEventBus.fireConflictsChanged();

		} catch (Exception ex) {
			// Failures are only printed, and the cursor is left as it was if the failure came
			// before the advance.
			ex.printStackTrace();
		} finally {
			// Runs on every path, including the early return on a null response.
			RentalSyncContext.clear();
			ProductSyncContext.clear();
			CustomerSyncContext.clear();
		}
	}

	/* ================= LINE MUTATIONS ================= */

	private List<RentalLineSyncMutation> buildRentalLineMutations(
			List<RentalLineLocal> dirtyLines
	) {

		List<RentalLineSyncMutation> lineMutations = new ArrayList<>();

		for (RentalLineLocal line : dirtyLines) {

			// A found parent without a server id causes the line to be skipped. A missing parent,
			// or one that has a server id, lets the line go out as its own mutation.
			RentalLocal parent =
					rentalRepo.findByLocalId(line.getRentalLocalId());

			// Parent WILL be synced in this batch → embedded
			if (parent != null && parent.getServerId() == null) {
				continue;
			}

			RentalLineSyncMutation m =
					RentalSyncDataMapper.toLineMutation(line);

			// The mapper may return null, and such lines are simply not sent.
			if (m != null) {
				lineMutations.add(m);
			}
		}

		return lineMutations;
	}

	/* ================= RENTAL MUTATIONS ================= */

	private List<RentalSyncMutation> buildRentalMutations(
			List<RentalLocal> dirtyRentals
	) {

		List<RentalSyncMutation> mutations = new ArrayList<>();

		for (RentalLocal rental : dirtyRentals) {

			// Conflicted rentals are not sent and are left unchanged here, so they stay dirty and
			// come back through findDirty next round.
			if (rental.hasConflict()) {
				log.debug(
						"Skipping conflicted rental: {}. Conflict: {}",
						rental.getLocalId(),
						rental.getConflictingValue()
				);
				continue;
			}

			RentalSyncMutation base =
					RentalSyncDataMapper.toMutation(rental);

			// A null mutation from the mapper drops the rental from the request.
			if (base == null) {
				continue;
			}

			boolean isCreate =
					base.operation() == SyncOperation.CREATE;

			// For a CREATE, the mutation is rebuilt with every local line of the rental, dirty or
			// not; all other fields are copied unchanged from base.
			if (isCreate) {

				List<RentalLineLocal> localLines =
						lineRepo.findByRentalLocalId(
								rental.getLocalId()
						);

				// Lines the mapper turns into null are left out of the embedded list.
				List<RentalLineSyncMutation> embeddedLines =
						localLines.stream()
								.map(RentalSyncDataMapper::toLineMutation)
								.filter(Objects::nonNull)
								.toList();

				RentalSyncMutation withLines =
						new RentalSyncMutation(
								base.clientEntityRef(),
								base.id(),
								base.operation(),
								base.customerId(),
								base.createdBy(),
								base.status(),
								base.checkoutDate(),
								base.dueDate(),
								base.returnDate(),
								base.notes(),
								embeddedLines,
								base.expectedRentalVersion(),
								base.updatedAt()
						);

				mutations.add(withLines);

			} else {
				// UPDATE / DELETE → mutation only
				mutations.add(base);
			}
		}

		return mutations;
	}

	/* ================= ACK HANDLING ================= */

	private void applyAcks(List<SyncAck> acks) {

		if (acks == null || acks.isEmpty()) return;

		for (SyncAck ack : acks) {

			// Acks without a client ref cannot be matched locally and are skipped.
			if (ack == null || ack.clientEntityRef() == null) continue;

			if (!ACK_STATUS_APPLIED.equals(ack.status())) continue;

			// The rental is looked up here only to learn its local id for the projection purge;
			// applyRentalAck looks it up again by the same ref.
			if (ENTITY_RENTAL.equals(ack.entityType())) {
				// Normal flow: apply ACK, then purge any projected inventory transactions.
				RentalLocal rental = rentalRepo.findByClientRef(ack.clientEntityRef());
				if (rental != null) {
					applyRentalAck(ack);
					inventoryTxnRepo.deleteProjectionByRentalLocalId(rental.getLocalId());
				}
				continue;
			}

			// Any other entity type is ignored.
			if (ENTITY_RENTAL_LINE.equals(ack.entityType())) {
				applyRentalLineAck(ack);
			}
		}
	}

	private void applyRentalAck(SyncAck ack) {
		log.info(
				"🎃 ACK Rental: clientRef={} op={} applied={} serverId={}",
				ack.clientEntityRef(),
				ack.operation(),
				ack.isApplied(),
				ack.serverId()
		);
		RentalLocal local =
				rentalRepo.findByClientRef(ack.clientEntityRef());

		if (local == null) return;
		// The ack carries the operation as a string, so it is compared with the enum constant's
		// name.
		boolean isDelete = SyncOperation.DELETE.name().equals(ack.operation());

		// A confirmed rental delete keeps the rows and only marks the rental and all its lines
		// deleted and synced. A confirmed line delete in applyRentalLineAck removes the row
		// instead.
		if (isDelete) {
			local.markDeleted();
			local.markSynced();
			for (RentalLineLocal l : lineRepo.findByRentalLocalId(local.getLocalId())) {
				l.markDeleted();
				l.markSynced();
				lineRepo.update(l);
			}
			rentalRepo.update(local);
			return;
		}
		// The server id is only overwritten when the ack supplies one, so an ack without an id
		// keeps any id already stored.
		if (ack.serverId() != null) {
			local.setServerId(ack.serverId());
		}
		// A pending return is committed only when the ack reports it as applied; otherwise the
		// return stays pending while the rental is still marked synced.
		if (ack.isApplied() && local.hasPendingReturn()) {
			local.commitReturn();
		}
		local.markSynced();

		rentalRepo.update(local);
	}

	/**
	 * Fills missing product and unit server ids on every line of the rental from the local product
	 * and unit repositories, then marks each such line synced.
	 */
	private void resolveProductServerIdsForLines(RentalLocal rental) {

		List<RentalLineLocal> lines =
				lineRepo.findByRentalLocalId(rental.getLocalId());

		for (RentalLineLocal line : lines) {

			if (line.getProductServerId() == null) {
				Long productServerId =
						productRepo.findByLocalId(line.getProductLocalId()).getServerId();
				// The line is skipped and left unsynced until its product has a server id.
				if (productServerId == null) {
					log.warn("⏸ Product not yet resolved for line {}", line.getLocalId());
					continue;
				}
				line.setProductServerId(productServerId);
			}
			if (line.isSerialized()
					&& line.getProductUnitLocalId() != null
					&& line.getProductUnitServerId() == null) {
				// Copied even when the unit has no server id yet, in which case the field stays
				// null.
				Long unitServerId =
						unitRepo.findByLocalId(line.getProductUnitLocalId()).getServerId();
				// unitServerId may still be null here
				line.setProductUnitServerId(unitServerId);
			}
			// Every line that gets past the product check is marked synced and timestamped,
			// whether or not any field changed.
			line.markSynced();
			line.setUpdatedAt(OffsetDateTime.now(ZoneOffset.UTC));
			lineRepo.update(line);
		}
	}

	private void applyRentalLineAck(SyncAck ack) {

		RentalLineLocal local =
				lineRepo.findByClientRef(ack.clientEntityRef());

		if (local == null) return;
		boolean isDelete = SyncOperation.DELETE.name().equals(ack.operation());

		// A confirmed line delete removes the row outright, so later merges cannot match it by
		// server id or client ref.
		if (isDelete) {
			// Server confirmed the delete → remove the line locally
			lineRepo.deleteHard(local.getLocalId());
			return;
		}
		if (ack.serverId() != null) {
			local.setServerId(ack.serverId());
		}
		// Unlike applyRentalAck, the pending return is cleared without checking isApplied.
		local.clearPendingReturn();
		local.markSynced();
		local.setUpdatedAt(OffsetDateTime.now(ZoneOffset.UTC));
		lineRepo.update(local);
		// Cleanup projected inventory transactions for this line
		// Projection ref is local.clientRef
		if (local.getClientRef() != null) {
			inventoryTxnRepo.deleteProjectionByProjectionRef(local.getClientRef().value());
		}
	}

	private void prettyPrintResponse(RentalSyncResponse response) {
		try {
			// A new mapper is built on each call; findAndRegisterModules registers the modules
			// found on the classpath, which Jackson needs to serialize OffsetDateTime fields.
			ObjectMapper mapper = new ObjectMapper()
					.findAndRegisterModules()
					.enable(SerializationFeature.INDENT_OUTPUT);
			String pretty = mapper.writeValueAsString(response);
			System.out.println("📈 RENTALS SYNC RESPONSE PAYLOAD:\n" + pretty);
		} catch (Exception e) {
			System.out.println("⚠️ Failed to pretty-print sync response: " + e.getMessage());
		}
	}

	/* ================= CONFLICTS ================= */

	private void applyConflicts(List<SyncConflict> conflicts) {

		if (conflicts == null || conflicts.isEmpty()) return;

		boolean changed = false;

		for (SyncConflict c : conflicts) {
			// Decided once per conflict and applied to either entity type below.
			boolean terminal = isTerminalConflictReason(c.reason());

			if (ENTITY_RENTAL.equals(c.entityType())) {
				// A conflict is matched by client ref when it has one and otherwise by server id
				// through entityId; conflicts that match no local row are skipped.
				RentalLocal local =
						c.clientEntityRef() != null
								? rentalRepo.findByClientRef(c.clientEntityRef())
								: rentalRepo.findByServerId(c.entityId());
				if (local == null) continue;
				if (terminal) {
					local.markTerminalConflict(c.reason(), c.details());
				} else {
					local.markRetryableConflict(c.reason(), c.details());
				}
				local.setUpdatedAt(OffsetDateTime.now(ZoneOffset.UTC));
				rentalRepo.update(local);
				changed = true;
			}

			if (ENTITY_RENTAL_LINE.equals(c.entityType())) {
				RentalLineLocal local =
						c.clientEntityRef() != null
								? lineRepo.findByClientRef(c.clientEntityRef())
								: lineRepo.findByServerId(c.entityId());
				if (local == null) continue;
				if (terminal) {
					local.markTerminalConflict(c.reason(), c.details());
				} else {
					local.markRetryableConflict(c.reason(), c.details());
				}
				local.setUpdatedAt(OffsetDateTime.now(ZoneOffset.UTC));
				lineRepo.update(local);
				changed = true;
			}
		}

		// The bus is notified only if at least one local row was marked.
		if (changed) {
			ConflictEventBus.fireConflictsChanged();
		}
	}

	/**
	 * VERSION_MISMATCH, INVALID_STATE and ERROR are terminal; null and every other reason are
	 * treated as retryable.
	 */
	private static boolean isTerminalConflictReason(String reason) {
		if (reason == null) return false;

		return "VERSION_MISMATCH".equals(reason)
				|| "INVALID_STATE".equals(reason)
				|| "ERROR".equals(reason);
	}

	/* ================= MERGE SERVER DATA ================= */

	private void mergeServerData(List<RentalSyncData> rentals) {

		if (rentals == null || rentals.isEmpty()) return;

		for (RentalSyncData remote : rentals) {

			if (remote == null) continue;

			// Matching tries the server id first and falls back to the client ref, which finds
			// rentals created locally that have no server id stored yet.
			RentalLocal local =
					rentalRepo.findByServerId(remote.id());

			if (local == null && remote.clientRef() != null) {
				local =
						rentalRepo.findByClientRef(remote.clientRef());
			}

			// A rental unknown locally is inserted, and its lines are merged against the instance
			// returned by insert, since mergeLines reads its local id.
			if (local == null) {
				RentalLocal inserted =
						RentalSyncDataMapper.fromSyncData(remote);
				inserted = rentalRepo.insert(inserted);
				mergeLines(remote.safeLines(), inserted);
				continue;
			}

			// A deleted rental without a conflict is skipped entirely, including its lines.
			if (local.isDeleted() && !local.hasConflict()) continue;

			// A conflicted rental takes the server snapshot while its conflict flags are kept.
			if (local.hasConflict()) {
				// Write the server snapshot into the local cache,
				// but keep the local flags.
				RentalSyncDataMapper.applyRemoteSnapshotPreserveLocalFlags(remote, local);
				rentalRepo.update(local);
			} else if (!local.isDirty()) {
				RentalSyncDataMapper.applyRemoteToLocal(remote, local);
				rentalRepo.update(local);
			}

			mergeLines(remote.safeLines(), local);
		}
	}

	private void mergeLines(
			List<RentalLineSyncData> remoteLines,
			RentalLocal rentalLocal
	) {

		if (remoteLines == null || remoteLines.isEmpty()) return;

		for (RentalLineSyncData lineData : remoteLines) {

			if (lineData == null) continue;

			// Lines are matched the same way as rentals: server id first, then client ref.
			RentalLineLocal local =
					lineRepo.findByServerId(lineData.id());

			if (local == null && lineData.clientRef() != null) {
				local =
						lineRepo.findByClientRef(lineData.clientRef());
			}

			// Server product and unit ids are translated to local ids through the contexts that
			// syncRentals initialized; an unknown id yields null.
			Long productLocalId = null;
			if (lineData.productId() != null) {
				ProductLocal p = ProductSyncContext.findProductByServerId(lineData.productId());
				productLocalId = p != null ? p.getLocalId() : null;
			}
			Long unitLocalId = null;
			if (lineData.productUnitId() != null) {
				ProductUnitLocal u = ProductSyncContext.findUnitByServerId(lineData.productUnitId());
				unitLocalId = u != null ? u.getLocalId() : null;
			}
			if (local == null) {
				// New lines are only inserted once their product is known locally; the unit may
				// stay null.
				if (productLocalId == null) {
					log.warn("⏸ Skipping rental line insert (unresolved product): lineClientRef={}", lineData.clientRef());
					continue;
				}
				RentalLineLocal inserted =
						RentalSyncDataMapper.lineFromSyncData(
								lineData,
								rentalLocal.getLocalId(),
								productLocalId,
								unitLocalId
						);
				lineRepo.insert(inserted);
				continue;
			}
			// Locally deleted lines are not overwritten by server data.
			if (local.isDeleted()) continue;

			if (local.getServerId() == null && lineData.id() != null) {
				// This is a CREATE ACK for an embedded line

				if (productLocalId == null) {
					log.warn("❌ Cannot bind rental line (unresolved product): lineClientRef={} serverLineId={}", lineData.clientRef(), lineData.id());
					continue;
				}
				// Existing local product and unit ids are kept; they are only filled in when
				// missing.
				if (local.getProductLocalId() == null) {
					local.setProductLocalId(productLocalId);
				}
				if (lineData.productUnitId() != null && local.getProductUnitLocalId() == null) {
					local.setProductUnitLocalId(unitLocalId);
				}

				local.setServerId(lineData.id());
				local.setProductServerId(lineData.productId());
				local.setProductUnitServerId(lineData.productUnitId());
				local.setVersion(lineData.version());
				local.setUpdatedAt(lineData.updatedAt());
				local.markSynced();
				lineRepo.update(local);
				log.info("🔗 Bound embedded rental line: localId={} serverId={}", local.getLocalId(), local.getServerId());
				// Each bound line rescans all lines of the rental, so a rental with three embedded
				// lines is rescanned three times in one merge.
				resolveProductServerIdsForLines(rentalLocal);
				finalizeRentalIfReady(rentalLocal.getLocalId());
				continue;
			}
			// A line already bound to a server id takes the remote values, including the resolved
			// local product and unit ids.
			RentalSyncDataMapper.applyRemoteToLocal(lineData, local, productLocalId, unitLocalId);
			lineRepo.update(local);
		}
	}

	/**
	 * Loads the rental's lines and checks isDomainReady on each one; when any line is not ready,
	 * every line's readiness fields are logged. Nothing is written.
	 */
	private void finalizeRentalIfReady(Long rentalLocalId) {

		RentalLocal rental =
				rentalRepo.findByLocalId(rentalLocalId);

		if (rental == null) return;

		boolean allReady =
				lineRepo.findByRentalLocalId(rentalLocalId).stream()
						.allMatch(RentalLineLocal::isDomainReady);

		if (!allReady) {
			lineRepo.findByRentalLocalId(rentalLocalId).forEach(l ->
					log.warn(
							"⛔ Line {} ready={} serialized={} prodSrv={} unitSrv={}",
							l.getLocalId(),
							l.isDomainReady(),
							l.isSerialized(),
							l.getProductServerId(),
							l.getProductUnitServerId()
					)
			);
		}
	}

	/* ================= HELPERS ================= */

	private void ensureClientRefs(
			List<RentalLocal> rentals,
			List<RentalLineLocal> lines
	) {
		// Refs are random and persisted right away, so a rental or line keeps the same ref across
		// rounds once it has one.
		if (rentals != null) {
			for (RentalLocal r : rentals) {
				if (r == null) continue;
				if (r.getClientRef() != null) continue;
				r.setClientRef(ClientEntityRef.random());
				r.setUpdatedAt(OffsetDateTime.now(ZoneOffset.UTC));
				rentalRepo.update(r);
			}
		}
		if (lines != null) {
			for (RentalLineLocal l : lines) {
				if (l == null) continue;
				if (l.getClientRef() != null) continue;
				l.setClientRef(ClientEntityRef.random());
				l.setUpdatedAt(OffsetDateTime.now(ZoneOffset.UTC));
				lineRepo.update(l);
			}
		}
	}

	/**
	 * The checks apply in order. For example, a dirty deleted rental with a server id is syncable
	 * even as a draft or without lines, while a deleted one that never reached the server is not.
	 * Otherwise the rental must be non-draft, have a customer and have at least one line.
	 */
	public boolean isSyncable(RentalLocal rental) {

		if (!rental.isDirty()) return false;
		if (rental.isDeleted()) return rental.getServerId() != null;
		if (rental.isDraft()) return false;
		if (rental.getCustomerLocalId() == null) return false;
		return hasLines(rental);
	}

	private boolean hasLines(RentalLocal rental) {
		// Counts all stored lines of the rental, whatever their dirty or deleted state.
		return !lineRepo.findByRentalLocalId(rental.getLocalId()).isEmpty();
	}
}
