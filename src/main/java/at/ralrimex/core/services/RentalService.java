package at.ralrimex.core.services;

import at.ralrimex.core.auth.AuthenticatedStaffContext;
import at.ralrimex.core.models.CustomerLocal;
import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.models.RentalLineLocal;
import at.ralrimex.core.models.RentalLocal;
import at.ralrimex.core.models.ui.DashboardRentalRow;
import at.ralrimex.core.models.ui.RentalOverviewRow;
import at.ralrimex.core.repo.interfaces.CustomerLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductUnitLocalRepository;
import at.ralrimex.core.repo.interfaces.RentalLineLocalRepository;
import at.ralrimex.core.repo.interfaces.RentalLocalRepository;
import at.ralrimex.core.sync.conflict.ConflictAware;
import at.ralrimex.core.sync.conflict.ConflictProvider;
import at.ralrimex.core.sync.util.SyncSignal;
import at.ralrimex.core.tx.TxManager;
import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.identity.LocationId;
import at.ralrimex.domain.inventory.enums.ProductUnitCondition;
import at.ralrimex.domain.inventory.enums.ProductUnitStatus;
import at.ralrimex.domain.rentals.enums.RentalStatus;
import at.ralrimex.domain.rentals.models.Rental;
import at.ralrimex.domain.rentals.models.RentalLine;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local-first application service for rental workflows.
 *
 * <p>Responsibilities:
 * <ul>
 *   <li>manage draft rentals (create/edit/finalize/cancel)</li>
 *   <li>manage rental lines (add/remove; draft-only)</li>
 *   <li>post availability deltas via {@link InventoryService}</li>
 *   <li>handle serialized vs pooled lines (quantity rules)</li>
 *   <li>implement return flows (full return + per-line return)</li>
 * </ul>
 *
 * @see RentalLocalRepository
 * @see RentalLineLocalRepository
 * @see InventoryService
 */
public class RentalService implements ConflictProvider {
    private static final Logger log = LoggerFactory.getLogger(RentalService.class);

    private final AuthenticatedStaffContext authenticatedStaffContext;

    private final RentalLocalRepository rentalRepo;
    private final RentalLineLocalRepository lineRepo;

    private final TxManager tx;

    private final ProductLocalRepository productRepo;
    private final ProductUnitLocalRepository productUnitRepo;
    private final CustomerLocalRepository customerRepo;

    private final LocationId locationId;

    private final InventoryService inventoryService;

    /**
     * Creates the rental service with all required repositories and context.
     *
     * @param authenticatedStaffContext provides {@code userId} for audit/ledger metadata
     * @param rentalRepo               repository for rental headers
     * @param lineRepo                 repository for rental lines
     * @param tx                       transaction manager
     * @param productRepo              product lookup (for serialized/pooled decisions)
     * @param productUnitRepo          unit lookup/state updates
     * @param customerRepo             customer lookup
     * @param locationId               location identifier used for domain reconstruction
     * @param inventoryService         inventory authority for availability postings
     */
    public RentalService(
            AuthenticatedStaffContext authenticatedStaffContext,
            RentalLocalRepository rentalRepo,
            RentalLineLocalRepository lineRepo,
            TxManager tx,
            ProductLocalRepository productRepo,
            ProductUnitLocalRepository productUnitRepo,
            CustomerLocalRepository customerRepo,
            LocationId locationId,
            InventoryService inventoryService
    ) {
        // Every collaborator is mandatory; a null fails here with NullPointerException rather than
        // on first use.
        this.authenticatedStaffContext = Objects.requireNonNull(authenticatedStaffContext);
        this.rentalRepo = Objects.requireNonNull(rentalRepo);
        this.lineRepo = Objects.requireNonNull(lineRepo);
        this.tx = Objects.requireNonNull(tx);
        this.productRepo = Objects.requireNonNull(productRepo);
        this.productUnitRepo = Objects.requireNonNull(productUnitRepo);
        this.customerRepo = Objects.requireNonNull(customerRepo);
        this.locationId = Objects.requireNonNull(locationId);
        this.inventoryService = Objects.requireNonNull(inventoryService);
    }

    /**
     * Counts rentals that are visible in the local-first UI.
     *
     * @return number of non-deleted rentals
     */
    public long countActive() {
        return rentalRepo.countActive();
    }

    /**
     * Finds all active rentals (not deleted).
     *
     * @return list of active rentals; never {@code null}
     */
    public List<RentalLocal> findAllActive() {
        return rentalRepo.findAllActive();
    }

    /**
     * Loads a rental by local id.
     *
     * @param localId rental local id
     * @return rental
     * @throws IllegalArgumentException if the rental does not exist
     */
    public RentalLocal findByLocalId(long localId) {
        // Unlike the repository call, this never returns null; a missing id becomes
        // IllegalArgumentException.
        var r = rentalRepo.findByLocalId(localId);
        if (r == null) throw new IllegalArgumentException("Rental not found: " + localId);
        return r;
    }

    /**
     * Loads all lines for a rental.
     *
     * @param rentalLocalId rental local id
     * @return list of lines; never {@code null}
     */
    public List<RentalLineLocal> findLinesByRentalLocalId(long rentalLocalId) {
        return lineRepo.findByRentalLocalId(rentalLocalId);
    }

    /**
     * Checks if the given time is before the rental due date.
     *
     * @param local rental local
     * @param when timestamp to check
     * @return true if {@code when} is before due date
     */
    public boolean isNotYetDue(RentalLocal local, OffsetDateTime when) {
        // The comparison is strict, so a time equal to the due date already counts as due. Both
        // times must be non-null.
        return when.isBefore(local.getDueDate());
    }

    /**
     * Builds overview rows for the UI by combining rental header + derived status + customer display.
     *
     * <p>Important: the domain object is detached when incomplete (draft and/or unresolved references)
     * to avoid crashes in domain reconstruction.</p>
     *
     * @return list of overview rows; never {@code null}
     */
    public List<RentalOverviewRow> loadOverviewRows() {
        // The returned entities are mutated: each gets its domain attached or detached as a side
        // effect, and callers see that change on the same objects.
        List<RentalLocal> rentals = rentalRepo.findAllActive();

        return rentals.stream().map(r -> {

            List<RentalLineLocal> lines = lineRepo.findByRentalLocalId(r.getLocalId());
            boolean hasLines = !lines.isEmpty();
            // hasLines is needed because allMatch on an empty stream is true; without it a rental
            // with no lines would count as domain ready.
            boolean domainReady = hasLines && lines.stream().allMatch(RentalLineLocal::isDomainReady);

            // Attach domain only when the rental is fully "valid" from a domain perspective
            if (!r.isDraft() && domainReady) {
                var domainLines = lines.stream().map(RentalLineLocal::getDomain).toList();
                r.attachDomain(r.toDomain(domainLines, locationId));
            } else {
                r.detachDomain();
            }

            // Status derivation:
            // - Draft + no lines => ENTWURF
            // - Draft + lines    => AUSSTEHEND
            // - Domain present   => domain status name
            // - No domain         => AUSSTEHEND (safe fallback for unresolved sync refs)
            String statusDisplay;
            // Drafts were detached above, so the hasDomain branch is reached only by finalized
            // rentals whose lines were all domain ready.
            if (r.isDraft() && !hasLines) statusDisplay = "ENTWURF";
            else if (r.isDraft() && hasLines) statusDisplay = "AUSSTEHEND";
            else if (!r.hasDomain()) statusDisplay = "AUSSTEHEND";
            else statusDisplay = r.getDomain().getStatus().name();

            // Customer display: prefer domain if present; otherwise use local customer reference
            Long customerID = r.hasDomain()
                    ? r.getDomain().getCustomerId()
                    : r.getCustomerLocalId();

            String displayName = "-";
            // The customer id is null for drafts without a customer; an id with no matching
            // customer also leaves "-".
            if (customerID != null) {
                CustomerLocal customer = customerRepo.findByLocalId(customerID);
                if (customer != null) displayName = customer.getDisplayName();
            }

            // Only the date part is shown, taken in the timestamp's own stored offset.
            String checkout = r.getCheckoutDate() != null
                    ? r.getCheckoutDate().toLocalDate().toString()
                    : "-";

            String due = r.getDueDate() != null
                    ? r.getDueDate().toLocalDate().toString()
                    : "-";

            return new RentalOverviewRow(
                    r.getLocalId(),
                    displayName,
                    checkout,
                    due,
                    statusDisplay,
                    r
            );
        }).toList();
    }

    /**
     * Scans and returns rentals currently marked as {@code CONFLICTED}.
     *
     * <p>Pure query (non-mutating). Intended for conflict-queue integration.</p>
     *
     * @return snapshot list of conflicted rentals; never {@code null}
     */
    @Override
    public List<ConflictAware> findConflicts() {
        // List.copyOf returns an unmodifiable snapshot and rejects null elements with
        // NullPointerException.
        return List.copyOf(rentalRepo.findConflicts());
    }

    /**
     * Returns an existing open draft rental or creates a new one if none exists.
     *
     * <p>Draft rentals are treated as a singleton to avoid accidental multiple draft headers in the UI.</p>
     *
     * @return open draft rental
     */
    public RentalLocal getOrCreateOpenDraft() {
        return tx.inTx(() -> {

            // An existing draft is returned as is, without touching its dates, notes or dirty
            // flag.
            RentalLocal existing = rentalRepo.findOpenDraft();
            if (existing != null) return existing;

            // Default dates for a draft header; user can edit later in edit mode.
            RentalLocal r = RentalLocal.newLocal(
                    currentUserId(),
                    null,
                    OffsetDateTime.now(),
                    OffsetDateTime.now().plusDays(7),
                    ""
            );

            // The client ref is set before insert so it is stored with the first row.
            ensureClientRef(r);
            r.markDirty();
            r.setUpdatedAt(now());
            return rentalRepo.insert(r);
        });
    }

    /**
     * Updates the editable header of a draft rental.
     *
     * @param rental        rental draft
     * @param checkoutDate  new checkout date (must not be null)
     * @param dueDate       new due date (must not be null, must not be before checkout)
     * @param notes         notes (nullable, stored as empty string)
     * @throws IllegalArgumentException if dates are null/invalid or rental not found
     * @throws IllegalStateException    if rental is not a draft
     */
    public void updateDraftHeader(RentalLocal rental,
                                  OffsetDateTime checkoutDate,
                                  OffsetDateTime dueDate,
                                  String notes) {

        Objects.requireNonNull(rental);
        // Dates are validated before the transaction opens, so bad input fails without any
        // repository access.
        requireDates(checkoutDate, dueDate);

        tx.inTxVoid(() -> {
            // Reloading by id makes the draft check and the update act on the stored row. The
            // object passed in is not modified.
            var managed = rentalRepo.findByLocalId(rental.getLocalId());
            if (managed == null) {
                throw new IllegalArgumentException("Rental not found: " + rental.getLocalId());
            }
            if (!managed.isDraft()) {
                throw new IllegalStateException("Only draft rentals can be edited.");
            }

            managed.setCheckoutDate(checkoutDate);
            managed.setDueDate(dueDate);
            managed.setNotes(notes != null ? notes : "");
            managed.setUpdatedAt(now());

            managed.markDirty();
            rentalRepo.update(managed);
        });

        // This is reached only when the transaction body did not throw, so sync is signalled only
        // for applied edits.
        SyncSignal.markDirty();
    }

    /**
     * Assigns a customer to a draft rental.
     *
     * @param rental          rental draft
     * @param customerLocalId local customer id
     * @throws IllegalStateException if rental is not a draft
     */
    public void assignCustomer(RentalLocal rental, Long customerLocalId) {

        // The draft check runs on the caller's object. A null customerLocalId is accepted and
        // clears the customer.
        if (!rental.isDraft())
            throw new IllegalStateException("Customer can only be assigned in draft rentals.");

        tx.inTxVoid(() -> {
            rental.setCustomerLocalId(customerLocalId);
            rental.setUpdatedAt(now());
            rentalRepo.update(rental);
        });

        SyncSignal.markDirty();
    }

    /**
     * Adds a line to a draft rental.
     *
     * <p>Rules:
     * <ul>
     *   <li>Draft only</li>
     *   <li>Serialized products require a unit id and quantity = 1</li>
     *   <li>Pooled products must not have a unit id; quantity required</li>
     *   <li>Stock availability is validated before posting availability delta</li>
     *   <li>For serialized: unit must belong to product and must be AVAILABLE</li>
     * </ul>
     * </p>
     *
     * <p><b>Invariant:</b> draft cart reserves availability via a negative delta.</p>
     *
     * @param rental            draft rental
     * @param productLocalId    local product id (required)
     * @param productUnitLocalId local unit id (required for serialized; null for pooled)
     * @param quantity          quantity to add (serialized => must be 1)
     * @throws IllegalArgumentException if params violate product rules
     * @throws IllegalStateException    if rental not draft, product missing, stock insufficient, unit not available, etc.
     */
    public void addLine(RentalLocal rental,
                        Long productLocalId,
                        Long productUnitLocalId,
                        int quantity) {

        Objects.requireNonNull(rental, "rental must not be null");
        Objects.requireNonNull(productLocalId, "productLocalId required");

        if (!rental.isDraft()) {
            throw new IllegalStateException("Cannot add lines after checkout.");
        }

        ProductLocal product = productRepo.findByLocalId(productLocalId);
        if (product == null) {
            throw new IllegalStateException("Product not found.");
        }
        boolean isSerialized = product.isSerialized();

        // Business rules by product type
        if (isSerialized) {
            // Shape checks run before the transaction, so malformed input never touches units or
            // inventory.
            if (productUnitLocalId == null) {
                throw new IllegalArgumentException("Serialized product requires unit selection");
            }
            if (quantity != 1) {
                throw new IllegalArgumentException("Serialized line must have quantity = 1");
            }
        } else {
            if (productUnitLocalId != null) {
                throw new IllegalArgumentException("Pooled product must not have unit");
            }
            // Pool quantity must be >= 1
            requireQuantity(quantity);
        }

        tx.inTxVoid(() -> {

            // A serialized line always reserves exactly one. A pooled quantity of 3 posts a delta
            // of -3 below.
            int requested = isSerialized ? 1 : quantity;

            // POOLED: validate availability (UI/domain POV)
            if (!isSerialized) {
                // Only pooled products are checked against counted stock. For serialized products,
                // availability is decided by the unit status check below.
                int availableForRental = inventoryService.getUiAvailableForRental(product);
                if (availableForRental < requested) {
                    throw new IllegalStateException(
                            "Not enough stock available. Requested=" + requested +
                                    ", available=" + availableForRental
                    );
                }
            }

            // SERIALIZED: validate unit and transition to CHECKED_OUT
            if (isSerialized) {
                // The unit becomes CHECKED_OUT before the line row exists. removeLine, cancelDraft
                // and cancelRental reverse this only while the unit is still CHECKED_OUT.
                ProductUnitLocal unit = productUnitRepo.findByLocalId(productUnitLocalId);
                if (unit == null) {
                    throw new IllegalStateException("Product unit not found.");
                }
                if (!Objects.equals(unit.getProductLocalId(), productLocalId)) {
                    throw new IllegalStateException("Unit does not belong to product.");
                }
                if (unit.getStatus() != ProductUnitStatus.AVAILABLE) {
                    throw new IllegalStateException("Unit is not available.");
                }
                applyRentalOwnedUnitStatus(unit, ProductUnitStatus.CHECKED_OUT);
            }

            // Create local line
            RentalLineLocal line = RentalLineLocal.newLocal(
                    rental.getLocalId(),
                    productLocalId,
                    productUnitLocalId,
                    requested
            );

            // The ref must exist before the delta is posted, because its value is passed as the
            // last argument of every availability posting for this line.
            ensureClientRef(line);
            line.markDirty();
            line.setUpdatedAt(now());

            lineRepo.insert(line);

            // Draft cart reserves stock => negative delta
            inventoryService.postAvailabilityDelta(
                    productLocalId,
                    null,
                    -requested,
                    "ADD_LINE",
                    currentUserId(),
                    rental.getLocalId(),
                    null,
                    productUnitLocalId,
                    null,
                    line.getClientRef() != null ? line.getClientRef().value() : null
            );

            rental.markDirty();
            rental.setUpdatedAt(now());
            rentalRepo.update(rental);
        });

        SyncSignal.markDirty();
    }

    /**
     * Increases quantity of a pooled draft line.
     *
     * <p>Serialized lines cannot be increased. Stock availability must allow the delta.
     * Posts a negative availability delta (reservation).</p>
     *
     * @param rental draft rental
     * @param line   pooled draft line
     * @param delta  amount to add (must be >= 1)
     * @throws IllegalStateException if rental not draft, line serialized, product missing, stock insufficient
     */
    public void increaseDraftLineQuantity(RentalLocal rental,
                                          RentalLineLocal line,
                                          int delta) {

        Objects.requireNonNull(rental, "rental must not be null");
        Objects.requireNonNull(line, "line must not be null");

        if (!rental.isDraft()) {
            throw new IllegalStateException("Only draft rentals can be edited.");
        }
        if (line.isSerialized()) {
            throw new IllegalStateException("Serialized draft lines cannot increase quantity.");
        }
        if (delta < 1) {
            throw new IllegalArgumentException("Delta must be >= 1.");
        }

        tx.inTxVoid(() -> {

            ProductLocal product = productRepo.findByLocalId(line.getProductLocalId());
            if (product == null) {
                throw new IllegalStateException("Product not found.");
            }

            // Only the increment is checked, because the current quantity was already reserved by
            // earlier negative deltas. Quantity 2 plus delta 3 needs 3 available, becomes 5, and
            // posts -3.
            int availableForCart = inventoryService.getUiAvailableForRental(product);
            if (availableForCart < delta) {
                throw new IllegalStateException("Not enough stock available.");
            }

            // Update quantity
            line.setQuantity(line.getQuantity() + delta);
            line.setUpdatedAt(now());
            line.markDirty();

            lineRepo.update(line);

            // Draft cart reserves stock => negative delta
            inventoryService.postAvailabilityDelta(
                    line.getProductLocalId(),
                    null,
                    -delta,
                    "INCREASE_LINE_QTY",
                    currentUserId(),
                    rental.getLocalId(),
                    null,
                    null,
                    null,
                    line.getClientRef() != null ? line.getClientRef().value() : null
            );

            rental.markDirty();
            rental.setUpdatedAt(now());
            rentalRepo.update(rental);
        });

        SyncSignal.markDirty();
    }

    /**
     * Decreases quantity of a pooled draft line.
     *
     * <p>Serialized lines cannot be decreased. Result quantity must not fall below 1.
     * Posts a positive availability delta (release).</p>
     *
     * @param rental draft rental
     * @param line   pooled draft line
     * @param delta  amount to subtract (must be >= 1)
     * @throws IllegalArgumentException if delta invalid or resulting quantity < 1
     * @throws IllegalStateException    if rental not draft or line serialized
     */
    public void decreaseDraftLineQuantity(RentalLocal rental,
                                          RentalLineLocal line,
                                          int delta) {

        Objects.requireNonNull(rental, "rental must not be null");
        Objects.requireNonNull(line, "line must not be null");

        if (!rental.isDraft()) {
            throw new IllegalStateException("Only draft rentals can be edited.");
        }
        if (line.isSerialized()) {
            throw new IllegalStateException("Serialized draft lines cannot decrease quantity.");
        }
        if (delta < 1) {
            throw new IllegalArgumentException("Delta must be >= 1.");
        }

        tx.inTxVoid(() -> {

            // Quantity 5 minus delta 4 gives 1 and posts +4. Delta 5 would give 0 and is rejected,
            // so emptying a line has to go through removeLine.
            int nextQty = line.getQuantity() - delta;
            if (nextQty < 1) {
                throw new IllegalArgumentException("Quantity cannot fall below 1.");
            }

            // Update quantity
            line.setQuantity(nextQty);
            line.setUpdatedAt(now());
            line.markDirty();

            lineRepo.update(line);

            // Release stock => positive delta
            inventoryService.postAvailabilityDelta(
                    line.getProductLocalId(),
                    null,
                    delta,
                    "DECREASE_LINE_QTY",
                    currentUserId(),
                    rental.getLocalId(),
                    null,
                    null,
                    null,
                    line.getClientRef() != null ? line.getClientRef().value() : null
            );

            rental.markDirty();
            rental.setUpdatedAt(now());
            rentalRepo.update(rental);
        });

        SyncSignal.markDirty();
    }

    /**
     * Extends the due date of a rental line.
     *
     * <p><b>Note:</b> No inventory effect.</p>
     *
     * @param line   rental line
     * @param newDue new due date (semantics defined by {@link RentalLineLocal#extendLineDueDate(OffsetDateTime)})
     */
    public void extendLineDueDate(RentalLineLocal line, OffsetDateTime newDue) {
        // There is no draft or null check here, and no availability delta is posted.
        tx.inTxVoid(() -> {
            line.extendLineDueDate(newDue);
            lineRepo.update(line);
        });
        SyncSignal.markDirty();
    }

    /**
     * Removes a line from a draft rental.
     *
     * <p>Behavior depends on sync state:</p>
     * <ul>
     *   <li>Local-only line (server id = null): hard delete from local DB.</li>
     *   <li>Server-known line (server id != null): soft delete with {@code DELETED} flag.</li>
     * </ul>
     *
     * <p><b>Inventory:</b> a positive availability delta releases reserved stock.</p>
     *
     * @param rental draft rental
     * @param line   line to remove
     * @throws IllegalStateException if rental is not a draft
     */
    public void removeLine(RentalLocal rental, RentalLineLocal line) {
        Objects.requireNonNull(rental, "rental must not be null");
        Objects.requireNonNull(line, "line must not be null");

        tx.inTxVoid(() -> {
            // The draft check runs inside the transaction against the caller's object.
            if (!rental.isDraft()) {
                throw new IllegalStateException("Only draft rentals can be edited.");
            }

            // A soft-deleted line has already released its stock once. Returning here stops a
            // repeated call from posting the release a second time.
            if (line.isDeleted()) return;

            // Serialized lines were moved to CHECKED_OUT at insertion; restore on removal.
            if (line.isSerialized() && line.getProductUnitLocalId() != null) {
                ProductUnitLocal unit = productUnitRepo.findByLocalId(line.getProductUnitLocalId());
                // Only a unit still in CHECKED_OUT is reset, so a unit whose status was changed
                // elsewhere keeps that status.
                if (unit != null && unit.getStatus() == ProductUnitStatus.CHECKED_OUT) {
                    applyRentalOwnedUnitStatus(unit, ProductUnitStatus.AVAILABLE);
                }
            }

            // Release reserved availability
            int released = line.isSerialized() ? 1 : line.getQuantity();

            // The release is posted before the row is deleted or flagged, while its ids and client
            // ref are still read from the line.
            inventoryService.postAvailabilityDelta(
                    line.getProductLocalId(),
                    null,
                    released,
                    "REMOVE_LINE",
                    currentUserId(),
                    rental.getLocalId(),
                    null,
                    line.isSerialized() ? line.getProductUnitLocalId() : null,
                    null,
                    line.getClientRef() != null ? line.getClientRef().value() : null
            );

            // Domain rule for sync semantics: new/unsynced lines can be hard-deleted locally.
            if (line.getServerId() == null) {
                // A line without a server id is removed outright. A line with one is kept, flagged
                // deleted and marked dirty.
                lineRepo.deleteHard(line.getLocalId());
            } else {
                line.markDeleted();
                line.markDirty();
                line.setUpdatedAt(now());
                lineRepo.update(line);
            }

            rental.markDirty();
            rental.setUpdatedAt(now());
            rentalRepo.update(rental);
        });

        SyncSignal.markDirty();
    }

    /**
     * Cancels a draft rental by releasing reserved inventory and hard-deleting it locally.
     *
     * <p>This is only allowed for local-first drafts that are not yet established on the server.</p>
     *
     * @param rental draft rental to cancel
     * @throws IllegalStateException if rental is not a draft or is already server-established
     */
    public void cancelDraft(RentalLocal rental) {
        Objects.requireNonNull(rental, "rental must not be null");

        // This check runs before the transaction, on the caller's object, so a server-known draft
        // is rejected before any line is touched.
        if (rental.getServerId() != null) {
            throw new IllegalStateException("Cannot hard-delete a server-established draft; cancel instead.");
        }

        tx.inTxVoid(() -> {
            if (!rental.isDraft()) {
                throw new IllegalStateException("Only draft rentals can be canceled.");
            }

            List<RentalLineLocal> lines = lineRepo.findByRentalLocalId(rental.getLocalId());

            for (RentalLineLocal line : lines) {
                // Soft-deleted lines already released their reservation in removeLine; skipping
                // them keeps the stock from being released twice.
                if (line.isDeleted()) continue;

                // 1) Restore serialized unit if checked out
                if (line.isSerialized() && line.getProductUnitLocalId() != null) {
                    ProductUnitLocal unit =
                            productUnitRepo.findByLocalId(line.getProductUnitLocalId());

                    if (unit != null && unit.getStatus() == ProductUnitStatus.CHECKED_OUT) {
                        applyRentalOwnedUnitStatus(unit, ProductUnitStatus.AVAILABLE);
                    }
                }

                // 2) Release inventory
                int released = line.isSerialized() ? 1 : line.getQuantity();

                inventoryService.postAvailabilityDelta(
                        line.getProductLocalId(),
                        null,
                        released,
                        "CANCEL_DRAFT",
                        currentUserId(),
                        rental.getLocalId(),
                        null,
                        line.isSerialized() ? line.getProductUnitLocalId() : null,
                        null,
                        line.getClientRef() != null ? line.getClientRef().value() : null
                );

                // 3) Delete line locally
                lineRepo.deleteHard(line.getLocalId());
            }

            // 4) Delete rental header locally
            rentalRepo.deleteHard(rental.getLocalId());
        });

        SyncSignal.markDirty();
    }

    /**
     * Finalizes a draft rental into an immutable/domain-ready rental.
     *
     * <p>Rules:
     * <ul>
     *   <li>Must still be draft</li>
     *   <li>Must have a customer</li>
     *   <li>Must have at least one line</li>
     * </ul>
     * </p>
     *
     * @param rental rental to finalize
     * @throws IllegalStateException if rental is not a draft, customer is missing, or has no lines
     */
    public void finalizeRental(RentalLocal rental) {
        tx.inTxVoid(() -> {
            if (!rental.isDraft()) {
                throw new IllegalStateException("Rental already finalized.");
            }
            if (rental.getCustomerLocalId() == null) {
                throw new IllegalStateException("Customer must be selected before finalizing.");
            }

            List<RentalLineLocal> lines =
                    lineRepo.findByRentalLocalId(rental.getLocalId());
            // allMatch is true on an empty list. That rejects a rental with no lines at all, as
            // well as one whose lines are all soft-deleted.
            if (lines.stream().allMatch(RentalLineLocal::isDeleted)) {
                throw new IllegalStateException("Cannot finalize empty rental.");
            }

            rental.markFinalized();
            rental.setUpdatedAt(now());
            rentalRepo.update(rental);
        });

        SyncSignal.markDirty();
    }

    /**
     * Returns all remaining quantities of a rental.
     *
     * <p>This is the "bulk return" variant used by UI actions where the user returns everything
     * that is still outstanding for an {@code ACTIVE} rental.</p>
     *
     * <p>Behavior:
     * <ul>
     *   <li>Only {@code ACTIVE} rentals can be returned.</li>
     *   <li>For each line: remaining = quantity - quantityReturned; if remaining &gt; 0 => return all remaining.</li>
     *   <li>Serialized units are returned to {@code AVAILABLE} and optionally updated with condition/notes.</li>
     *   <li>Inventory availability is posted via {@link InventoryService#postAvailabilityDelta}.</li>
     *   <li>Afterwards the rental status becomes {@code RETURNED} and {@code returnDate} is set.</li>
     * </ul>
     * </p>
     *
     * @param rentalLocalId local rental id
     * @param condition     optional serialized unit condition (nullable)
     * @param notes         optional unit notes (nullable)
     */
    public void returnEntireRental(long rentalLocalId,
                                   String condition,
                                   String notes) {
        tx.inTxVoid(() -> {

            RentalLocal rental =
                    rentalRepo.findByLocalId(rentalLocalId);

            // A rental that is not ACTIVE is skipped silently with a debug log. returnLine throws
            // in the same case.
            if (!RentalStatus.ACTIVE.name().equals(rental.getStatus())) {
                log.debug("Only ACTIVE rentals can be returned.");
                return;
            }

            List<RentalLineLocal> lines =
                    lineRepo.findByRentalLocalId(rentalLocalId);

            // One timestamp is shared, so every line's return time and the header's return date
            // are equal.
            OffsetDateTime now = now();

            for (RentalLineLocal line : lines) {

                // Quantity 5 with 2 already returned gives 3, which is returned and posted as +3.
                // Fully returned lines are skipped.
                int remaining =
                        line.getQuantity() - line.getQuantityReturned();

                if (remaining <= 0) continue;

                // Mark the whole remaining quantity as returned
                line.returnSome(remaining, now);
                lineRepo.update(line);

                // Serialized units become available again
                if (line.isSerialized()
                        && line.getProductUnitLocalId() != null) {

                    ProductUnitLocal unit =
                            productUnitRepo.findByLocalId(line.getProductUnitLocalId());

                    if (condition != null) {
                        // condition must match a ProductUnitCondition constant name exactly. Any
                        // other text makes valueOf throw IllegalArgumentException, which ends the
                        // transaction body.
                        unit.setCondition(ProductUnitCondition.valueOf(condition));
                    }
                    if (notes != null) {
                        unit.setNotes(notes);
                    }

                    applyRentalOwnedUnitStatus(unit, ProductUnitStatus.AVAILABLE);
                }

                // Inventory update (authoritative)
                inventoryService.postAvailabilityDelta(
                        line.getProductLocalId(),
                        null,
                        remaining,
                        "RETURN_RENTAL_UI",
                        currentUserId(),
                        rental.getLocalId(),
                        null,
                        line.isSerialized()
                                ? line.getProductUnitLocalId()
                                : null,
                        null,
                        line.getClientRef() != null ? line.getClientRef().value() : null
                );
            }

            // Update rental header
            rental.setStatus(RentalStatus.RETURNED.name());
            rental.setReturnDate(now);
            rental.setUpdatedAt(now);

            // The header becomes RETURNED even if no line had anything outstanding.
            rental.markDirty();
            rentalRepo.update(rental);
        });

        SyncSignal.markDirty();
    }

    /**
     * Immutable command object for returning a single rental line.
     *
     * @param rentalLocalId      local rental id
     * @param rentalLineLocalId  local line id
     * @param quantityToReturn   how many units to return (must be within remaining quantity)
     * @param condition          optional serialized unit condition (nullable)
     * @param notes              optional unit notes (nullable)
     */
    public record ReturnLineCommand(
            long rentalLocalId,
            long rentalLineLocalId,
            int quantityToReturn,
            String condition,
            String notes
    ) {
    }

    /**
     * Returns a specific quantity for one rental line.
     *
     * <p>Behavior:
     * <ul>
     *   <li>Only {@code ACTIVE} rentals can be returned.</li>
     *   <li>quantityToReturn must be within [1 .. remaining].</li>
     *   <li>Serialized lines: unit becomes {@code AVAILABLE} and optionally updated with condition/notes.</li>
     *   <li>Availability delta is posted for the returned amount.</li>
     *   <li>If all lines are fully returned, rental becomes {@code RETURNED}.</li>
     * </ul>
     * </p>
     *
     * @param cmd return command
     * @throws IllegalArgumentException if quantityToReturn is invalid
     * @throws IllegalStateException    if rental is not ACTIVE
     */
    public void returnLine(ReturnLineCommand cmd) {

        Objects.requireNonNull(cmd);

        tx.inTxVoid(() -> {

            RentalLocal rental =
                    rentalRepo.findByLocalId(cmd.rentalLocalId());

            RentalLineLocal line =
                    lineRepo.findByLocalId(cmd.rentalLineLocalId());

            // Unlike returnEntireRental, a rental that is not ACTIVE aborts with an exception
            // here.
            if (!RentalStatus.ACTIVE.name().equals(rental.getStatus())) {
                throw new IllegalStateException("Only ACTIVE rentals can be returned.");
            }

            // A line with quantity 4 and 1 already returned allows 1 to 3. Requests of 0 or 4
            // throw IllegalArgumentException.
            int remaining =
                    line.getQuantity() - line.getQuantityReturned();

            if (cmd.quantityToReturn() < 1 ||
                    cmd.quantityToReturn() > remaining) {

                throw new IllegalArgumentException("Invalid return quantity.");
            }

            OffsetDateTime now = now();
            log.debug("QuantityToReturn={}, Time={}",
                    cmd.quantityToReturn(),
                    now);

            // Update line
            line.requestReturn(cmd.quantityToReturn(), now);
            lineRepo.update(line);

            // Serialized units get returned immediately
            if (line.isSerialized()
                    && line.getProductUnitLocalId() != null) {

                ProductUnitLocal unit =
                        productUnitRepo.findByLocalId(line.getProductUnitLocalId());

                // valueOf follows the same exact-name rule as in returnEntireRental.
                if (cmd.condition() != null) {
                    unit.setCondition(
                            ProductUnitCondition.valueOf(cmd.condition())
                    );
                }

                if (cmd.notes() != null) {
                    unit.setNotes(cmd.notes());
                }

                applyRentalOwnedUnitStatus(unit, ProductUnitStatus.AVAILABLE);
            }

            // Inventory update (authoritative)
            inventoryService.postAvailabilityDelta(
                    line.getProductLocalId(),
                    null,
                    cmd.quantityToReturn(),
                    "RETURN_LINE_UI",
                    currentUserId(),
                    rental.getLocalId(),
                    null,
                    line.isSerialized()
                            ? line.getProductUnitLocalId()
                            : null,
                    null,
                    line.getClientRef() != null ? line.getClientRef().value() : null
            );

            // This runs after the line update, so the quantity just returned counts when every
            // line is tested for completion.
            maybeCompleteRental(rental);
        });

        SyncSignal.markDirty();
    }

    /**
     * Cancels a rental by marking it {@code DELETED} and setting status {@code CANCELLED}.
     *
     * <p>Special case: If the rental is new and never synced (server id = null),
     * its units and the stock its lines still hold are released, and it is hard-deleted
     * locally with its lines.</p>
     *
     * @param rental rental to cancel
     */
    public void cancelRental(RentalLocal rental) {
        Objects.requireNonNull(rental);

        // The caller's object is marked deleted and CANCELLED before either branch runs, so it
        // shows the cancellation even on the hard-delete path.
        rental.markDeleted();
        rental.setStatus("CANCELLED");
        rental.setUpdatedAt(now());

        if (rental.getServerId() == null) {
            tx.inTxVoid(() -> {
                for (RentalLineLocal line : lineRepo.findByRentalLocalId(rental.getLocalId())) {
                    // Only the outstanding amount is released. Quantity 3 with 1 returned posts
                    // +2; fully returned or soft-deleted lines post nothing.
                    int open = line.getQuantity() - line.getQuantityReturned();
                    if (line.isDeleted() || open <= 0) continue;

                    if (line.isSerialized() && line.getProductUnitLocalId() != null) {
                        ProductUnitLocal unit = productUnitRepo.findByLocalId(line.getProductUnitLocalId());
                        if (unit != null && unit.getStatus() == ProductUnitStatus.CHECKED_OUT) {
                            applyRentalOwnedUnitStatus(unit, ProductUnitStatus.AVAILABLE);
                        }
                    }

                    inventoryService.postAvailabilityDelta(
                            line.getProductLocalId(),
                            null,
                            open,
                            "CANCEL_RENTAL",
                            currentUserId(),
                            rental.getLocalId(),
                            null,
                            line.isSerialized() ? line.getProductUnitLocalId() : null,
                            null,
                            line.getClientRef() != null ? line.getClientRef().value() : null
                    );
                }
                // Lines are removed in bulk after the loop, including the soft-deleted and fully
                // returned ones skipped above.
                lineRepo.deleteHardByRentalLocalId(rental.getLocalId());
                rentalRepo.deleteHard(rental.getLocalId());
            });
            // The unsynced branch returns without calling SyncSignal.markDirty.
            return;
        }

        rentalRepo.update(rental);

        SyncSignal.markDirty();
    }

    /**
     * Creates a finalized rental from prepared order lines.
     *
     * <p>All lines are processed inside a single transaction. If one line fails,
     * the whole structural creation fails.</p>
     *
     * <p><b>Inventory:</b> availability delta is posted per line via {@link #addPreparedOrderLineInternal(RentalLocal, PreparedOrderLineInput)}.</p>
     *
     * @param customerLocalId selected local customer id (required)
     * @param checkoutDate    checkout date (required)
     * @param dueDate         due date (required, not before checkout)
     * @param notes           optional notes
     * @param preparedLines   pre-validated inventory mutations (must be non-empty)
     * @return created and finalized {@link RentalLocal}
     * @throws IllegalArgumentException if required params are missing or invalid
     * @throws IllegalStateException    if any line cannot be created due to inventory/unit constraints
     */
    public RentalLocal createRentalFromOrder(
            Long customerLocalId,
            OffsetDateTime checkoutDate,
            OffsetDateTime dueDate,
            String notes,
            List<PreparedOrderLineInput> preparedLines
    ) {
        Objects.requireNonNull(checkoutDate, "checkoutDate");
        Objects.requireNonNull(dueDate, "dueDate");
        Objects.requireNonNull(preparedLines, "preparedLines");

        // A customer is required up front here, unlike the draft path, because the rental is
        // finalized in the same call.
        if (customerLocalId == null) {
            throw new IllegalArgumentException("Customer must be selected.");
        }
        if (preparedLines.isEmpty()) {
            throw new IllegalArgumentException("Prepared order must contain at least one line.");
        }
        // requireDates also rejects null, but the requireNonNull calls above fail first with
        // NullPointerException.
        requireDates(checkoutDate, dueDate);

        var rental = tx.inTx(() -> {

            // 1) Create draft rental shell
            RentalLocal r = RentalLocal.newLocal(
                    currentUserId(),
                    customerLocalId,
                    checkoutDate,
                    dueDate,
                    notes
            );
            ensureClientRef(r);
            r.markDirty();
            r.setUpdatedAt(now());

            // The inserted instance is used from here on, since every line is keyed by its local
            // id.
            r = rentalRepo.insert(r);

            // 2) Apply all prepared line mutations
            for (PreparedOrderLineInput input : preparedLines) {
                addPreparedOrderLineInternal(r, input);
            }

            // 3) Finalize rental
            r.markFinalized();
            r.setUpdatedAt(now());

            rentalRepo.update(r);

            return r;
        });

        SyncSignal.markDirty();
        return rental;
    }

    /**
     * Flattened input for inserting one line as part of order conversion.
     *
     * <p><b>Note:</b> Unlike {@link #addLine(RentalLocal, Long, Long, int)}, insertion of this input
     * validates "synced to server" constraints.</p>
     *
     * @param productLocalId     local product id
     * @param productUnitLocalId required for serialized products; must be null for pooled products
     * @param quantity           pooled quantity; must be 1 for serialized
     */
    public record PreparedOrderLineInput(
            Long productLocalId,
            Long productUnitLocalId,
            int quantity
    ) {
    }

    /**
     * Internal line insertion used during order conversion.
     *
     * <p>Key differences vs {@link #addLine(RentalLocal, Long, Long, int)}:
     * <ul>
     *   <li>Validates that products/units are already server-synced (server id present)</li>
     *   <li>Sets product/unit server ids on the line</li>
     * </ul>
     * </p>
     *
     * <p>Inventory: posts negative availability delta (stock reservation for the new rental).</p>
     *
     * @param rental target rental
     * @param input  flattened prepared input
     */
    private void addPreparedOrderLineInternal(
            RentalLocal rental,
            PreparedOrderLineInput input
    ) {

        // This method opens no transaction itself. It is called only inside
        // createRentalFromOrder's transaction body, and a throw here propagates out of that body.
        Objects.requireNonNull(rental, "rental must not be null");
        Objects.requireNonNull(input, "input must not be null");
        Objects.requireNonNull(input.productLocalId(), "productLocalId required");

        // 1) Product must exist and must already be synced (server-assigned id)
        ProductLocal product =
                productRepo.findByLocalId(input.productLocalId());

        if (product == null) {
            throw new IllegalStateException("Product not found.");
        }

        // A product without a server id is refused here, while addLine accepts it.
        if (product.getServerId() == null) {
            throw new IllegalStateException("Product is not yet synced to server.");
        }

        boolean isSerialized = product.isSerialized();

        // 2) Validate shape of input depending on product type
        if (isSerialized) {
            if (input.productUnitLocalId() == null) {
                throw new IllegalArgumentException("Serialized product requires unit selection");
            }
            if (input.quantity() != 1) {
                throw new IllegalArgumentException("Serialized product conversion quantity must be 1");
            }
        } else {
            if (input.productUnitLocalId() != null) {
                throw new IllegalArgumentException("Pooled product must not have unit");
            }
            requireQuantity(input.quantity());
        }

        // A serialized line always reserves one, as in addLine.
        int requested = isSerialized ? 1 : input.quantity();

        // 3) Only check pool availability
        if (!isSerialized) {
            // Pooled stock is checked with getAvailable here, not with the getUiAvailableForRental
            // figure that addLine and increaseDraftLineQuantity use.
            int available = inventoryService.getAvailable(input.productLocalId());
            if (available < requested) {
                throw new IllegalStateException(
                        "Not enough stock available. " +
                                "Requested=" + requested +
                                ", available=" + available
                );
            }
        }

        // 4) Special handling for serialized units
        if (isSerialized) {
            ProductUnitLocal unit =
                    productUnitRepo.findByLocalId(input.productUnitLocalId());

            if (unit == null) {
                throw new IllegalStateException("Product unit not found.");
            }

            // Unit must be server-synced as well
            if (unit.getServerId() == null) {
                throw new IllegalStateException("Serialized unit is not yet synced to server.");
            }

            // Unit must belong to this product
            if (!Objects.equals(unit.getProductLocalId(), input.productLocalId())) {
                throw new IllegalStateException("Unit does not belong to product.");
            }

            if (unit.getStatus() == ProductUnitStatus.CHECKED_OUT) {
                throw new IllegalStateException("Unit is already checked out.");
            }

            // Reserve the unit for the rental
            applyRentalOwnedUnitStatus(unit, ProductUnitStatus.CHECKED_OUT);
        }

        // 5) Create line (local)
        RentalLineLocal line = RentalLineLocal.newLocal(
                rental.getLocalId(),
                input.productLocalId(),
                input.productUnitLocalId(),
                requested
        );
        ensureClientRef(line);

        // 6) Copy server ids into line
        line.setProductServerId(product.getServerId());

        line.setUpdatedAt(now());
        line.markDirty();

        // The unit is read again only to copy its server id, which was checked non-null above.
        if (isSerialized) {
            ProductUnitLocal unit =
                    productUnitRepo.findByLocalId(input.productUnitLocalId());

            line.setProductUnitServerId(unit.getServerId());
        }

        lineRepo.insert(line);

        // 7) Inventory: always post availability delta (- qty)
        inventoryService.postAvailabilityDelta(
                input.productLocalId(),
                null,
                -requested,
                "ORDER_CONVERSION",
                currentUserId(),
                rental.getLocalId(),
                null,
                isSerialized ? input.productUnitLocalId() : null,
                null,
                line.getClientRef() != null ? line.getClientRef().value() : null
        );

        // The header is written once per line. An order of n lines gives n writes here, plus the
        // final update in the caller.
        rental.markDirty();
        rental.setUpdatedAt(now());
        rentalRepo.update(rental);
    }

    /**
     * Marks the rental as {@code RETURNED} if all lines have been fully returned.
     *
     * @param rental rental to evaluate
     */
    private void maybeCompleteRental(RentalLocal rental) {

        List<RentalLineLocal> lines =
                lineRepo.findByRentalLocalId(rental.getLocalId());

        // Soft-deleted lines are included in this test, and an empty list counts as fully
        // returned. Lines at 2 of 2 and 1 of 3 keep the rental open.
        boolean allReturned = lines.stream()
                .allMatch(l -> l.getQuantityReturned() == l.getQuantity());

        // A rental that is already RETURNED is left alone, so its first return date is kept.
        if (allReturned && !RentalStatus.RETURNED.name().equals(rental.getStatus())) {

            OffsetDateTime now = now();

            rental.setStatus(RentalStatus.RETURNED.name());
            rental.setReturnDate(now);
            rental.setUpdatedAt(now);

            rental.markDirty();
            rentalRepo.update(rental);
        }
    }


    /**
     * Ensures the current user is logged in and resolves userId.
     *
     * @return authenticated staff user id
     */
    private long currentUserId() {
        return authenticatedStaffContext.requireCurrentUserId();
    }

    /**
     * Ensures rental has a stable client ref for idempotency and sync mapping.
     *
     * @param r rental
     */
    private void ensureClientRef(RentalLocal r) {
        // This is called on new rentals before insert, so the ref is part of the inserted row.
        r.setClientRef(ClientEntityRef.require(r.getClientRef()));
    }

    /**
     * Ensures line has a stable client ref for ledger/balance mapping.
     *
     * @param l line
     */
    private void ensureClientRef(RentalLineLocal l) {
        // This is called before insert, so the ref value is available for the availability posting
        // that follows.
        l.setClientRef(ClientEntityRef.require(l.getClientRef()));
    }

    /**
     * Validates rental date range.
     *
     * @param checkout checkout date
     * @param due      due date
     * @throws IllegalArgumentException if null or due is before checkout
     */
    private void requireDates(OffsetDateTime checkout, OffsetDateTime due) {
        if (checkout == null || due == null) {
            throw new IllegalArgumentException("Dates must not be null.");
        }
        // The comparison is strict, so a due date equal to checkout passes and a zero-length
        // rental is accepted.
        if (due.isBefore(checkout)) {
            throw new IllegalArgumentException("Due date must be after checkout date.");
        }
    }

    /**
     * Quantity must be >= 1.
     *
     * @param qty quantity
     * @throws IllegalArgumentException if quantity < 1
     */
    private void requireQuantity(int qty) {
        if (qty < 1) {
            throw new IllegalArgumentException("Quantity must be >= 1.");
        }
    }

    /**
     * UTC timestamp helper for consistent persistence/sync.
     *
     * @return current time in UTC
     */
    private OffsetDateTime now() {
        // A fixed UTC offset keeps timestamps written here independent of the machine's zone. The
        // default draft dates in getOrCreateOpenDraft do not use this helper.
        return OffsetDateTime.now(ZoneOffset.UTC);
    }

    /**
     * Applies a status update to a local unit, marks it synced and persists it.
     *
     * @param unit   unit to update
     * @param status target status for availability semantics
     */
    private void applyRentalOwnedUnitStatus(
            ProductUnitLocal unit,
            ProductUnitStatus status) {

        unit.setStatus(status);
        unit.setUpdatedAt(now());
        // This calls markSynced rather than markDirty, unlike the rental and line writes elsewhere
        // in this class.
        unit.markSynced();
        productUnitRepo.update(unit);
    }


    // -------------------- Deprecated --------------------

    @Deprecated
    public List<RentalLineLocal> findLines(RentalLocal rental) {

        Objects.requireNonNull(rental);
        return lineRepo.findByRentalLocalId(rental.getLocalId());
    }

    @Deprecated
    private void requireCustomer(Long customerLocalId) {
        if (customerLocalId == null) {
            throw new IllegalArgumentException("Customer must be selected.");
        }
    }

    @Deprecated
    public RentalLocal createDraftRental(
            Long customerLocalId,
            OffsetDateTime checkoutDate,
            OffsetDateTime dueDate,
            String notes
    ) {

        // Unlike createRentalFromOrder, a null customer is allowed here.
        requireDates(checkoutDate, dueDate);

        // Draft creation does not require customer
        return tx.inTx(() -> {

            RentalLocal r = RentalLocal.newLocal(
                    currentUserId(),
                    customerLocalId,
                    checkoutDate,
                    dueDate,
                    notes
            );

            ensureClientRef(r);
            r.markDirty();
            r.setUpdatedAt(now());

            return rentalRepo.insert(r);
        });
    }

    @Deprecated
    public List<RentalLocal> loadRentalsForOverview() {

        // The attach and detach rules match loadOverviewRows, but they are checked in a different
        // order. An empty line list passes the anyMatch readiness test and is caught only by the
        // isEmpty check after it.
        List<RentalLocal> rentals = rentalRepo.findAllActive();

        for (RentalLocal rental : rentals) {

            // 1) Drafts are intentionally incomplete -> never attempt domain reconstruction
            if (rental.isDraft()) {
                log.debug("\ud83d\uded1 Skipping domain reconstruction for draft rental localId={}", rental.getLocalId());
                rental.detachDomain();
                continue;
            }

            // 2) Load lines once (avoid repeated DB hits)
            List<RentalLineLocal> lineLocals = lineRepo.findByRentalLocalId(rental.getLocalId());

            // 3) Unresolved product refs -> never attempt domain reconstruction
            if (lineLocals.stream().anyMatch(l -> !l.isDomainReady())) {
                log.debug("\ud83d\uded1 Rental localId={} has unresolved product references, skipping domain attach",
                        rental.getLocalId());
                rental.detachDomain();
                continue;
            }

            // 4) Defensive: if a non-draft has no lines, do not attempt domain reconstruction
            if (lineLocals.isEmpty()) {
                log.debug("\ud83d\uded1 Skipping domain reconstruction for draft rental localId={}", rental.getLocalId());
                rental.detachDomain();
                continue;
            }

            // 5) Valid for domain reconstruction
            List<RentalLine> lines =
                    lineLocals.stream().map(RentalLineLocal::getDomain).toList();

            Rental domain = rental.toDomain(lines, locationId);
            rental.attachDomain(domain);
        }

        return rentals;
    }

    @Deprecated
    public List<DashboardRentalRow> loadRecentForDashboard() {

        // Only rentals with an attached domain appear, so drafts and rentals with unresolved lines
        // are left out.
        return loadRentalsForOverview().stream()
                .filter(RentalLocal::hasDomain)
                .map(r -> {

                    Rental d = r.getDomain();
                    String customer =
                            customerRepo.findByLocalId(d.getCustomerId()).getDisplayName();
                    return new DashboardRentalRow(
                            customer,
                            resolveArticle(d),
                            d.getStatus().name(),
                            d.getDueDate().toLocalDate().toString()
                    );
                })
                .toList();
    }

    @Deprecated
    private String resolveArticle(Rental d) {

        // Only the first line names the article; any further lines are not shown.
        if (d.getLines().isEmpty()) return "-";

        RentalLine line =
                d.getLines().getFirst();

        // Fallbacks in order: product and unit names, then the product name with "(unit pending)",
        // then a syncing placeholder.
        if (line.getProductUnitId() != null) {

            ProductUnitLocal unit =
                    productUnitRepo.findByLocalId(line.getProductUnitId());

            ProductLocal parent =
                    productRepo.findByLocalId(line.getProductId());

            if (unit != null && parent != null)
                return parent.getName() + ": " + unit.getDisplayName();

            if (parent != null) return parent.getName() + " (unit pending)";
            return "[Product syncing]";
        }

        ProductLocal product =
                productRepo.findByLocalId(line.getProductId());

        if (product != null) return product.getName();

        return "[Product syncing]";
    }
}
