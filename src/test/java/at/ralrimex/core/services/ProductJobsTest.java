/*
 * Exercises products, serialized units and stock through ProductService, each test on its own
 * StubServer, which is started before and stopped after it, so no server state carries over
 * between tests. clientWithCategory signs a client in and syncs one category first, because
 * products need a category with a server id. Tests create pooled and serialized products, seed and
 * adjust stock, and add, edit and delete units. They check the overview rows locally, then sync
 * and check what a second client signed in against the same stub sees.
 */
package at.ralrimex.core.services;

import at.ralrimex.core.config.DesktopAppConfig;
import at.ralrimex.core.models.CategoryLocal;
import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.models.ui.ProductOverviewRow;
import at.ralrimex.domain.inventory.enums.ProductUnitCondition;
import at.ralrimex.domain.inventory.enums.ProductUnitStatus;
import at.ralrimex.stubs.StubServer;
import at.ralrimex.testsupport.TestClients;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Products, serialized units and stock through ProductService/InventoryService as DesktopAppConfig joins them. */
class ProductJobsTest {

    /**
     * Replaced for each test by startStub.
     */
    private StubServer stub;

    @BeforeEach
    void startStub() throws Exception {
        stub = StubServer.start(0);
    }

    @AfterEach
    void stopStub() {
        stub.stop();
    }

    /** A signed-in client with one server-backed category (products need one). */
    private DesktopAppConfig clientWithCategory(Path dir, String categoryName) {
        DesktopAppConfig app = TestClients.signedIn(dir, "Kassa 1", stub.baseUrl());
        // Synced so the category gets a server id; create refuses a product without one.
        app.getCategoryService().create(categoryName, null);
        TestClients.sync(app);
        return app;
    }

    /**
     * Builds an unsaved unit that is only passed to addUnit; two such units compare unequal, as
     * checked below.
     */
    private static ProductUnitLocal unit(String serialNo) {
        ProductUnitLocal u = new ProductUnitLocal();
        u.setSerialNo(serialNo);
        u.setCondition(ProductUnitCondition.NEW);
        u.setStatus(ProductUnitStatus.AVAILABLE);
        return u;
    }

    /**
     * Returns the first overview row for this name filter; the third argument filters by status,
     * and get(0) throws when no row matches.
     */
    private static ProductOverviewRow row(ProductService ps, String name) {
        return ps.findOverviewRows(name, "ALLE", "ALLE", "ID").get(0);
    }

    @Test
    void addPooledAndSerializedProducts(@TempDir Path dir) {
        DesktopAppConfig app = clientWithCategory(dir, "Werkzeug");
        CategoryLocal cat = app.getCategoryService().findByName("Werkzeug");
        ProductService ps = app.getProductService();

        // The last argument is the barcode position; the edit test reads it back as "4002".
        ProductLocal pooled = ps.create("Kabeltrommel", null, cat.getServerId(), cat.getName(), "ACTIVE", false, "4001");
        ps.seedInitialStock(pooled, 5);
        ps.create("Bohrmaschine", null, cat.getServerId(), cat.getName(), "INACTIVE", true, null);

        // With the "ID" sort, rows come in creation order. The pooled product shows its seeded 5
        // as total and rentable, while the serialized product with no units shows 0.
        List<ProductOverviewRow> rows = ps.findOverviewRows("", "ALLE", "ALLE", "ID");
        assertEquals(List.of("Kabeltrommel", "Bohrmaschine"), rows.stream().map(ProductOverviewRow::getName).toList());
        assertEquals("Werkzeug", rows.get(0).getCategoryName());
        assertEquals(5, rows.get(0).getQuantityTotal());
        assertEquals(5, rows.get(0).getUiRentableQuantity());
        assertTrue(rows.get(0).isAvailableForRental());
        assertEquals(0, rows.get(1).getQuantityTotal());
        assertEquals(List.of("Bohrmaschine"), ps.findOverviewRows("", "ALLE", "INACTIVE", "ID").stream().map(ProductOverviewRow::getName).toList());
        assertEquals(List.of("Kabeltrommel"), ps.findOverviewRows("trommel", "ALLE", "ALLE", "ID").stream().map(ProductOverviewRow::getName).toList());
        assertEquals(2, ps.countLocal());

        // refused: blank name, no server-backed category, manual stock on a serialized product
        assertThrows(IllegalArgumentException.class, () -> ps.create(" ", null, cat.getServerId(), cat.getName(), "ACTIVE", false, null));
        // A missing category server id is refused even when a category name is given, and seeding
        // stock on a serialized product throws IllegalStateException; the count stays at 2.
        assertThrows(IllegalArgumentException.class, () -> ps.create("Leiter", null, null, "Werkzeug", "ACTIVE", false, null));
        assertThrows(IllegalStateException.class, () -> ps.seedInitialStock(row(ps, "Bohrmaschine").getProduct(), 3));
        assertEquals(2, ps.countLocal());
    }

    @Test
    void editProductChangesFieldsAndStock(@TempDir Path dir) {
        DesktopAppConfig app = clientWithCategory(dir, "Werkzeug");
        CategoryLocal cat = app.getCategoryService().findByName("Werkzeug");
        ProductService ps = app.getProductService();
        ProductLocal p = ps.create("Kabel", null, cat.getServerId(), cat.getName(), "ACTIVE", false, null);
        ps.seedInitialStock(p, 5);

        // Seeded 5 plus an adjustment of 3 gives total and available 8; the change is still
        // pending because no sync has run, and the INACTIVE product is not offered for rental.
        ps.update(ps.findById(p.getLocalId()), "Kabel 25m", "lang", cat.getServerId(), cat.getName(), "INACTIVE", false, "4002");
        ps.adjustStructuralStock(ps.findById(p.getLocalId()), 3);

        ProductLocal edited = ps.findById(p.getLocalId());
        assertEquals("Kabel 25m", edited.getName());
        assertEquals("INACTIVE", edited.getStatus());
        assertEquals("4002", edited.getBarcode());
        assertEquals(8, ps.getTotal(edited));
        assertEquals(8, ps.getAvailable(edited));
        assertTrue(ps.hasPendingInventoryChanges(p.getLocalId()));
        assertFalse(row(ps, "Kabel 25m").isAvailableForRental());

        // An empty name is refused, and the stored name stays unchanged.
        assertThrows(IllegalArgumentException.class,
                () -> ps.update(edited, "", null, cat.getServerId(), cat.getName(), "ACTIVE", false, null));
        assertEquals("Kabel 25m", ps.findById(p.getLocalId()).getName());
    }

    @Test
    void deleteRemovesLocalOnlyAndSyncedProducts(@TempDir Path dir) {
        DesktopAppConfig app = clientWithCategory(dir, "Werkzeug");
        CategoryLocal cat = app.getCategoryService().findByName("Werkzeug");
        ProductService ps = app.getProductService();
        ProductLocal synced = ps.create("Leiter", null, cat.getServerId(), cat.getName(), "ACTIVE", false, null);
        TestClients.sync(app);
        ProductLocal localOnly = ps.create("Eimer", null, cat.getServerId(), cat.getName(), "ACTIVE", false, null);

        // A product never synced is removed outright, so findById returns null.
        ps.delete(localOnly);
        assertNull(ps.findById(localOnly.getLocalId()));

        // A synced product is only marked deleted, but it is still left out of the overview and
        // the count; after the sync, a second client shows no products either.
        ps.delete(ps.findById(synced.getLocalId()));
        assertTrue(ps.findById(synced.getLocalId()).isDeleted());
        assertTrue(ps.findOverviewRows("", "ALLE", "ALLE", "ID").isEmpty());
        assertEquals(0, ps.countLocal(), "the dashboard count leaves deleted products out");

        TestClients.sync(app);
        DesktopAppConfig other = TestClients.signedIn(dir.resolve("b"), "Kassa 2", stub.baseUrl());
        TestClients.sync(other);
        assertTrue(other.getProductService().findOverviewRows("", "ALLE", "ALLE", "ID").isEmpty());
        assertEquals(0, other.getProductService().countLocal());
    }

    @Test
    void unitsFollowTheProductsStock(@TempDir Path dir) {
        DesktopAppConfig app = clientWithCategory(dir, "Werkzeug");
        CategoryLocal cat = app.getCategoryService().findByName("Werkzeug");
        ProductService ps = app.getProductService();
        ProductLocal drill = ps.create("Bohrmaschine", null, cat.getServerId(), cat.getName(), "ACTIVE", true, null);

        ps.addUnit(unit("BM-1"), drill);
        ps.addUnit(unit("BM-2"), drill);
        ProductUnitLocal third = unit("BM-3");
        assertNotEquals(unit("BM-4"), third, "units not saved yet are distinct");
        ps.addUnit(third, drill);
        ProductUnitLocal first = ps.findUnitsByProduct(drill).get(0);
        // Setting the first unit to UNDER_REPAIR keeps the total at 3 but lowers the rentable
        // quantity to 2.
        ps.updateUnit(first, first.getSerialNo(), "Kabel defekt", "UNDER_REPAIR", null);

        assertEquals(3, ps.countUnits(drill));
        assertEquals(3, row(ps, "Bohrmaschine").getQuantityTotal());
        assertEquals(2, row(ps, "Bohrmaschine").getUiRentableQuantity());

        // a unit deleted before its first sync must not hold up the product sync
        ps.deleteUnit(ps.findUnitbyId(third.getLocalId()));
        assertEquals(2, row(ps, "Bohrmaschine").getQuantityTotal());
        // nor one that an older version left marked deleted instead of removing it
        ProductUnitLocal fourth = unit("BM-4");
        ps.addUnit(fourth, drill);
        // Marked deleted through the repository, bypassing ProductService.
        app.getProductUnitLocalRepo().markDeleted(fourth.getLocalId());
        TestClients.sync(app);
        // The sync still succeeds: the product and both remaining units get server ids and are
        // clean, and only BM-1 and BM-2 are left.
        assertNotNull(ps.findById(drill.getLocalId()).getServerId());
        assertTrue(ps.findUnitsByProduct(drill).stream().allMatch(u -> u.getServerId() != null && !u.isDirty()));
        assertEquals(List.of("BM-1", "BM-2"), ps.findUnitsByProduct(drill).stream().map(ProductUnitLocal::getSerialNo).sorted().toList());
    }

    @Test
    void syncRoundTripGivesASecondClientTheSameStock(@TempDir Path dir) {
        DesktopAppConfig app = clientWithCategory(dir, "Werkzeug");
        CategoryLocal cat = app.getCategoryService().findByName("Werkzeug");
        ProductService ps = app.getProductService();
        ProductLocal cable = ps.create("Kabeltrommel", null, cat.getServerId(), cat.getName(), "ACTIVE", false, null);
        // Seeding 5 and adjusting by 2 gives 7, and the second client sees the same 7 after its
        // sync.
        ps.seedInitialStock(cable, 5);
        ps.adjustStructuralStock(cable, 2);
        ProductLocal drill = ps.create("Bohrmaschine", null, cat.getServerId(), cat.getName(), "ACTIVE", true, null);
        ProductUnitLocal bm1 = unit("BM-1");
        bm1.setNotes("Akku schwach");
        ps.addUnit(bm1, drill);
        ps.addUnit(unit("BM-2"), drill);

        TestClients.sync(app);
        assertFalse(ps.hasPendingInventoryChanges(cable.getLocalId()));
        assertFalse(ps.hasPendingInventoryChanges(drill.getLocalId()));

        DesktopAppConfig other = TestClients.signedIn(dir.resolve("b"), "Kassa 2", stub.baseUrl());
        TestClients.sync(other);
        ProductService pb = other.getProductService();
        assertEquals(7, row(pb, "Kabeltrommel").getQuantityTotal());
        assertEquals(7, row(pb, "Kabeltrommel").getUiRentableQuantity());
        assertEquals(2, row(pb, "Bohrmaschine").getQuantityTotal());
        assertEquals(List.of("BM-1", "BM-2"), pb.findUnitsByProduct(row(pb, "Bohrmaschine").getProduct()).stream()
                .map(ProductUnitLocal::getSerialNo).sorted().toList());
        assertEquals(4, other.getInventoryRepo().findAll().size(), "seed, adjustment and two unit creations");
        ProductUnitLocal bm1B = pb.findUnitsByProduct(row(pb, "Bohrmaschine").getProduct()).stream()
                .filter(u -> "BM-1".equals(u.getSerialNo())).findFirst().orElseThrow();
        assertEquals("Akku schwach", bm1B.getNotes());

        // and back: the second client's stock change and unit note reach the first
        pb.adjustStructuralStock(row(pb, "Kabeltrommel").getProduct(), 3);
        pb.updateUnit(bm1B, "BM-1", "Akku neu", null, null);
        TestClients.sync(other);
        TestClients.sync(app);
        assertEquals(10, ps.getTotal(ps.findById(cable.getLocalId())));
        assertEquals("Akku neu", ps.findUnitbyId(bm1.getLocalId()).getNotes());
    }
}
