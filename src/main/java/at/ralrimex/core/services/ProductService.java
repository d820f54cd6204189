/*
 * Manages products and their serialized units in local storage, raising the sync signal after
 * changes that need pushing. Creating a product also creates its inventory row through
 * InventoryService. Adding and deleting units post +1 and -1 structural deltas, as do initial
 * stock seeding and manual adjustments. Overview rows and cart limits take their total, available
 * and reserved figures from InventoryService. Product conflicts come from the product repository
 * and are resolved by discard, retry or rename, each of which persists the row and fires the
 * conflict event.
 */
package at.ralrimex.core.services;

import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.models.ui.ProductOverviewRow;
import at.ralrimex.core.repo.interfaces.OrderLineLocalRepository;
import at.ralrimex.core.repo.interfaces.OrderLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductUnitLocalRepository;
import at.ralrimex.core.sync.conflict.ConflictAware;
import at.ralrimex.core.sync.conflict.ConflictProvider;
import at.ralrimex.core.sync.event.ConflictEventBus;
import at.ralrimex.core.sync.util.SyncSignal;
import at.ralrimex.domain.catalog.enums.ProductStatus;
import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.identity.LocationId;
import at.ralrimex.domain.inventory.enums.ProductUnitStatus;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ProductService implements ConflictProvider {

    /**
     * Every inventory mutation and every availability figure goes through this service;
     * ProductService never touches inventory rows directly.
     */
    private final InventoryService inventoryService;
    private final ProductLocalRepository productRepo;
    private final ProductUnitLocalRepository unitRepo;
    private final LocationId locationId;

    private final OrderLocalRepository orderRepo;
    private final OrderLineLocalRepository orderLineRepo;

    public ProductService(
            InventoryService inventoryService,
            ProductLocalRepository productRepo,
            ProductUnitLocalRepository unitRepo,
            LocationId locationId,
            OrderLocalRepository orderRepo,
            OrderLineLocalRepository orderLineRepo
    ) {
        this.inventoryService = Objects.requireNonNull(inventoryService);
        this.productRepo = Objects.requireNonNull(productRepo);
        this.unitRepo = Objects.requireNonNull(unitRepo);
        this.locationId = Objects.requireNonNull(locationId);
        this.orderRepo = Objects.requireNonNull(orderRepo);
        this.orderLineRepo = Objects.requireNonNull(orderLineRepo);
    }

    // -----------------------------
    // Queries
    // -----------------------------

    public ProductLocal findById(Long productLocalId) {
        return productRepo.findByLocalId(productLocalId);
    }

    public ProductUnitLocal findUnitbyId(Long productUnitLocalId) {
        return unitRepo.findByLocalId(productUnitLocalId);
    }


    public long countLocal() {
        // Delegates to the repository's countAvailable query rather than counting every stored
        // product.
        return productRepo.countAvailable();
    }

    public List<ProductLocal> findFiltered(String search, String category, String status, String sort) {
        return productRepo.filter(search, category, status, sort);
    }

    public List<ProductUnitLocal> findUnitsByProduct(ProductLocal p) {
        Objects.requireNonNull(p);
        return unitRepo.findByProductLocalId(p.getLocalId());
    }

    // -----------------------------
    // Commands (repo-only, no SyncClient, no Web)
    // -----------------------------

    /**
     * Create new product and its inventory row.
     * No category creation here: category is server-backed.
     */
    public ProductLocal create(
            String name,
            String description,
            Long categoryServerId,
            String categoryName,
            String status,
            boolean serialized,
            String barcode
    ) {
        // Validation runs before the product is built, so an invalid name or category leaves
        // nothing persisted.
        requireName(name);
        requireCategory(categoryServerId, categoryName);

        ProductLocal p = ProductLocal.newLocal(
                name.trim(),
                description,
                serialized,
                categoryServerId,
                categoryName,
                barcode
        );

        // A null or blank status keeps whatever newLocal set; a given status is trimmed first.
        if (status != null && !status.isBlank()) {
            p.setStatus(status.trim());
        }

        // ensure watermark exists immediately (UI/filters)
        if (p.getUpdatedAt() == null) {
            p.setUpdatedAt(OffsetDateTime.now(ZoneOffset.UTC));
        }

        // ensure clientRef exists
        ensureClientRef(p);

        // persist product row
        ProductLocal created = productRepo.insert(p);

        // create inventory row
        inventoryService.ensureInventoryRow(created.getLocalId(), null);

        // Raised last, after both the product row and its inventory row exist; the inventory row
        // gets a null server id because the product has not been synced yet.
        SyncSignal.markDirty();
        return created;
    }

    public void update(
            ProductLocal p,
            String name,
            String description,
            Long categoryServerId,
            String categoryName,
            String status,
            boolean serialized,
            String barcode
    ) {
        Objects.requireNonNull(p, "product must not be null");
        requireName(name);
        requireCategory(categoryServerId, categoryName);

        // Example: a blank status keeps the current one, so a product already in DELETED status
        // cannot be updated; passing "DELETED" fails the same way. The check runs before any
        // setter, so the object is untouched on failure.
        String nextStatus = (status != null && !status.isBlank()) ? status.trim() : p.getStatus();
        if (ProductStatus.DELETED.name().equals(nextStatus)) {
            // do not auto-flip; UI must decide
            throw new IllegalStateException("Cannot update deleted product");
        }

        p.setName(name.trim());
        p.setDescription(description);

        p.setCategoryId(categoryServerId);
        p.setCategoryName(categoryName);

        p.setStatus(nextStatus);

        p.setSerialized(serialized);
        p.setBarcode(barcode);

        // A fresh timestamp and a cleared sync problem go with every edit before the row is
        // persisted and a push is signalled.
        p.setUpdatedAt(OffsetDateTime.now(ZoneOffset.UTC));
        p.clearSyncProblem();

        ensureClientRef(p);

        productRepo.update(p);
        SyncSignal.markDirty();
    }

    public void delete(ProductLocal p) {
        Objects.requireNonNull(p, "product must not be null");

        // if this product exists on server, the deletion must be synced.
        // if it was never synced, we can delete locally
        p.markDeleted();

        if (p.getServerId() == null) {
            // local-only product: delete from DB
            productRepo.deleteHard(p.getLocalId());
            return;
        }

        // Server-backed products stay as a soft-deleted row and the push is signalled; the
        // local-only branch above returns without signalling.
        productRepo.update(p);
        SyncSignal.markDirty();
    }

    public void discardLocalChanges(ProductLocal local) {
        Objects.requireNonNull(local);

        // re-read fresh state from DB (avoid stale UI object)
        var fresh = productRepo.findByLocalId(local.getLocalId());
        // A row that no longer exists has nothing to resolve, but listeners are still notified so
        // conflict views refresh.
        if (fresh == null) {
            ConflictEventBus.fireConflictsChanged();
            return;
        }

        // Local-only product: discarding means dropping it
        // instead of keeping it as a permanent conflict.
        if (fresh.getServerId() == null) {
            // Unlike delete, the row is kept with status DELETED and its dirty flag cleared, so
            // nothing is pushed and the conflict goes away.
            fresh.setDeleted(true);
            fresh.applyServerStatus(ProductStatus.DELETED.name());
            fresh.clearSyncProblem();
            fresh.setDirty(false);
            fresh.setUpdatedAt(OffsetDateTime.now(ZoneOffset.UTC));

            productRepo.update(fresh);
            ConflictEventBus.fireConflictsChanged();
            return;
        }

        // Normal server-backed product: "discard" => accept server state
        fresh.resolveConflictAcceptServer();
        productRepo.update(fresh);
        ConflictEventBus.fireConflictsChanged();
    }

    public void retryLater(ProductLocal local) {
        Objects.requireNonNull(local);
        // Clearing the problem and marking dirty lets the next push retry the unchanged product.
        local.clearSyncProblem();
        local.markDirty();
        productRepo.update(local);
        SyncSignal.markDirty();
        ConflictEventBus.fireConflictsChanged();
    }

    public void renameAndRetry(ProductLocal local, String newName) {
        Objects.requireNonNull(local);
        // The new name is validated and trimmed like in create, then the row follows the same path
        // as retryLater.
        requireName(newName);
        local.setName(newName.trim());
        local.clearSyncProblem();
        local.markDirty();
        productRepo.update(local);
        SyncSignal.markDirty();
        ConflictEventBus.fireConflictsChanged();
    }

    public List<ProductOverviewRow> findOverviewRows(String search, String category, String status, String sort) {
        List<ProductLocal> products = findFiltered(search, category, status, sort);
        List<ProductOverviewRow> rows = new ArrayList<>();

        // Each row triggers one availability calculation, and each calculation scans all active
        // orders.
        for (ProductLocal p : products) {
            rows.add(toOverviewRow(p));
        }

        return rows;
    }

    public ProductOverviewRow findOverviewRowById(Long localId) {
        // findById may return null; InventoryService then rejects the null product with a
        // NullPointerException.
        return toOverviewRow(findById(localId));
    }

    private ProductOverviewRow toOverviewRow(ProductLocal p) {
        InventoryService.AvailabilitySnapshot snapshot = calculateAvailabilityForUi(p);

        return new ProductOverviewRow(
                p,
                snapshot.total(),
                snapshot.available(),
                snapshot.reserved()
        );
    }

    private InventoryService.AvailabilitySnapshot calculateAvailabilityForUi(ProductLocal product) {
        return inventoryService.calculateAvailabilityForUi(product);
    }


    /**
     * UI CALCULATION ONLY.
     *
     * Returns how many more units can be added to the cart.
     *
     * Serialized/unit-based products:
     * The ceiling is current unit availability.
     *
     * Non-serialized/aggregate products:
     * The ceiling is pooled availability minus quantity prepared for active orders.
     */
    public int getUiAvailableForCartIncrement(Long productLocalId) {
        ProductLocal product = productRepo.findByLocalId(productLocalId);

        // An unknown id fails here instead of passing a null product on to InventoryService.
        if (product == null) {
            throw new IllegalArgumentException("Product not found: " + productLocalId);
        }

        // Serialized products yield unit availability; pooled products yield available minus
        // prepared quantity, never below 0.
        return inventoryService.getUiAvailableForRental(product);
    }


    public void addUnit(ProductUnitLocal unit,  ProductLocal parentProduct) {
        Objects.requireNonNull(unit, "unit must not be null");
        Objects.requireNonNull(parentProduct, "parentProduct must not be null");

        // The unit is bound to the parent's local and server ids before insert, so the stored row
        // and the +1 transaction refer to the same product.
        unit.setProductLocalId(parentProduct.getLocalId());
        unit.setProductServerId(parentProduct.getServerId());

        ensureClientRef(unit);

        unit.setUpdatedAt(OffsetDateTime.now(ZoneOffset.UTC));
        unit.clearSyncProblem();
        unit.markDirty();

        unitRepo.insert(unit);

        // CENTRAL STRUCTURAL INVENTORY MUTATION
        inventoryService.postStructuralDelta(
                parentProduct.getLocalId(),
                parentProduct.getServerId(),
                +1,
                "UNIT_CREATE",
                null,
                null,
                null,
                unit.getLocalId(),
                unit.getServerId(),
                null
        );

        SyncSignal.markDirty();
    }

    public void updateUnit(ProductUnitLocal unit, String serialNo, String notes, String status, String barcode) {
        Objects.requireNonNull(unit, "unit must not be null");

        // The parent is reloaded by the unit's product id; a missing parent ends in
        // NullPointerException before any field is changed.
        ProductLocal parentProduct = findById(unit.getProductLocalId());

        Objects.requireNonNull(parentProduct, "parentProduct must not be null");

        unit.setProductLocalId(parentProduct.getLocalId());
        unit.setProductServerId(parentProduct.getServerId());

        unit.setSerialNo(serialNo);
        unit.setNotes(notes);
        if (status != null && !status.isBlank()) {
            // The trimmed status must match a ProductUnitStatus constant exactly, otherwise
            // valueOf throws IllegalArgumentException.
            unit.setStatus(ProductUnitStatus.valueOf(status.trim()));
        }
        unit.setBarcode(barcode);
        ensureClientRef(unit);

        // This check runs after the setters, so only persisting and signalling are skipped when
        // the unit is DELETED.
        if (ProductUnitStatus.DELETED.equals(unit.getStatus())) {
            // do not auto-flip; UI must decide
            throw new IllegalStateException("Cannot update deleted product");
        }

        unit.setUpdatedAt(OffsetDateTime.now(ZoneOffset.UTC));
        unit.clearSyncProblem();
        unit.markDirty();

        unitRepo.update(unit);
        SyncSignal.markDirty();
    }

    public boolean isRentable(ProductUnitLocal productUnitLocal) {
        Objects.requireNonNull(productUnitLocal, "product must not be null");
        // Rentability is decided by the unit's domain view for this service's location.
        return productUnitLocal.getDomain(locationId).isRentable();
    }

    public void deleteUnit(ProductUnitLocal unit) {
        Objects.requireNonNull(unit, "unit must not be null");

        // A unit that was never synced is removed outright; the -1 transaction carries its own
        // reason, yet it is still stored dirty like any structural delta.
        if (unit.getServerId() == null) {
            unitRepo.deleteHard(unit.getLocalId());

            inventoryService.postStructuralDelta(
                    unit.getProductLocalId(),
                    unit.getProductServerId(),
                    -1,
                    "UNIT_DELETE_LOCAL_ONLY",
                    null,
                    null,
                    null,
                    unit.getLocalId(),
                    unit.getServerId(),
                    null
            );

            SyncSignal.markDirty();
            return;
        }

        // Server-backed units are marked deleted both in memory and in the repository, so the
        // server can learn of the deletion.
        unit.markDeleted();
        unitRepo.markDeleted(unit.getLocalId());

        inventoryService.postStructuralDelta(
                unit.getProductLocalId(),
                unit.getProductServerId(),
                -1,
                "UNIT_DELETE",
                null,
                null,
                null,
                unit.getLocalId(),
                unit.getServerId(),
                null
        );

        SyncSignal.markDirty();
    }


    @Override
    public List<ConflictAware> findConflicts() {
        // Unmodifiable copy of the repository's product conflicts; a null element in that list
        // makes List.copyOf throw.
        return List.copyOf(productRepo.findConflicts());
    }


    public void seedInitialStock(ProductLocal product, int quantity) {
        // Serialized stock comes from units, so manual seeding is refused for those products.
        if (product.isSerialized()) {
            throw new IllegalStateException("Serialized products do not support manual stock.");
        }

        // Zero or negative quantities are ignored. Example: quantity 5 posts a single +5 INIT_SEED
        // transaction.
        if (quantity <= 0) {
            return;
        }

        inventoryService.postStructuralDelta(
                product.getLocalId(),
                product.getServerId(),
                quantity,
                "INIT_SEED",
                null, null, null, null, null,
                null
        );

        SyncSignal.markDirty();
    }

    public void adjustStructuralStock(ProductLocal product, int delta) {
        // Zero returns early, since postStructuralDelta would throw on it; unlike
        // seedInitialStock, serialized products are not refused here.
        if (delta == 0) {
            return;
        }

        inventoryService.postStructuralDelta(
                product.getLocalId(),
                product.getServerId(),
                delta,
                "MANUAL_ADJUSTMENT",
                null, null, null, null, null,
                null
        );

        SyncSignal.markDirty();
    }

    public boolean hasPendingInventoryChanges(Long productLocalId) {
        // Pending means at least one inventory transaction for the product is still dirty.
        return inventoryService.hasDirtyTransactions(productLocalId);
    }


    public int getTotal(ProductLocal p) {
        // Raw inventory-row figure: it reads 0 when no row exists and nothing prepared on orders
        // is subtracted.
        return inventoryService.getTotal(p.getLocalId());
    }

    public int countUnits(ProductLocal product) {
        return unitRepo.countByProductLocalId(product.getLocalId());
    }

    public int countAvailableUnits(ProductLocal product) {
        // Counts from the unit repository, which is the figure the UI uses for serialized
        // products.
        return unitRepo.countAvailableByProductLocalId(product.getLocalId());
    }

    public int getAvailable(ProductLocal product) {
        // Raw available value from the inventory row, without subtracting quantities prepared for
        // active orders.
        return inventoryService.getAvailable(product.getLocalId());
    }



    // -----------------------------
    // Helpers
    // -----------------------------

    private void ensureClientRef(ProductLocal p) {
        // Called on every create and update path, so the product is persisted with whatever
        // ClientEntityRef.require returns.
        p.setClientRef(ClientEntityRef.require(p.getClientRef()));
    }

    private void ensureClientRef(ProductUnitLocal u) {
        // Same as the product variant, applied before each unit insert or update.
        u.setClientRef(ClientEntityRef.require(u.getClientRef()));
    }

    private void requireName(String name) {
        // Null and whitespace-only names are both rejected.
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Product name must not be blank.");
        }
    }

    private void requireCategory(Long categoryServerId, String categoryName) {
        // Both the server id and a non-blank name are required; categories are not created
        // locally.
        if (categoryServerId == null) {
            throw new IllegalArgumentException("Category must be selected (server-backed).");
        }
        if (categoryName == null || categoryName.isBlank()) {
            throw new IllegalArgumentException("Category name must be present.");
        }
    }
}
