/*
 * Tests the local SQLite layer through the DesktopAppConfig singleton, wired by system properties
 * that point into a temp folder. @BeforeAll saves the five affected properties, sets them,
 * rebuilds the singleton and installs a staff session with user id 42. @AfterAll resets the
 * singleton and restores the properties. All tests share one database file, so each test creates
 * its own rows under distinct names and looks them up by localId.
 */
package at.ralrimex.core.repo;

import at.ralrimex.core.auth.DesktopSession;
import at.ralrimex.core.config.DesktopAppConfig;
import at.ralrimex.core.config.DesktopRuntimeConfig;
import at.ralrimex.core.models.CategoryLocal;
import at.ralrimex.core.models.CustomerLocal;
import at.ralrimex.core.models.ProductInventoryLocal;
import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.models.RentalLocal;
import at.ralrimex.domain.auth.enums.UserRole;
import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.inventory.enums.ProductUnitCondition;
import at.ralrimex.domain.inventory.enums.ProductUnitStatus;
import at.ralrimex.ui.startup.DesktopStartupService;
import at.ralrimex.ui.startup.StartupMode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The local SQLite layer through the program's own wiring (DesktopAppConfig) on a database in a temp folder. */
class LocalDatabaseTest {

    private static final List<String> PROPS = List.of(
            "user.home", "ralrimex.localDb", "ralrimex.baseUrl", "ralrimex.locationId", "ralrimex.deviceName");
    /**
     * A property that was unset is saved as null, and restore clears it instead of setting it.
     */
    private static final Map<String, String> saved = new HashMap<>();

    @TempDir
    static Path tmp;
    private static DesktopAppConfig app;

    @BeforeAll
    static void wireAppOnTempDatabase() {
        PROPS.forEach(k -> saved.put(k, System.getProperty(k)));
        System.setProperty("user.home", tmp.resolve("home").toString());
        // The parent folders of this path do not exist yet, so opening the database has to create
        // them.
        System.setProperty("ralrimex.localDb", tmp.resolve("db/not-yet-there/ralrimex_local.db").toString());
        System.setProperty("ralrimex.baseUrl", "http://localhost:9"); // never contacted
        System.setProperty("ralrimex.locationId", "1");
        System.setProperty("ralrimex.deviceName", "Test Desk");

        DesktopAppConfig.reset();
        app = DesktopAppConfig.getInstance();
        // The user id 42 set here is what rentalIsCheckedOutAndReturned expects as
        // createdByServerId.
        app.getSessionStore().set(new DesktopSession("token", 42L, "staff", UserRole.STAFF));
    }

    @AfterAll
    static void restore() {
        DesktopAppConfig.reset();
        // System.setProperty rejects a null value, hence the clearProperty branch.
        saved.forEach((k, v) -> { if (v == null) System.clearProperty(k); else System.setProperty(k, v); });
    }

    @Test
    void customerIsSavedAndReadBack() {
        var customers = app.getCustomerService();
        CustomerLocal created = customers.createCustomer(
                "Anna", "Berger", "anna@example.at", "0664", null, "Hauptstr. 1", "Wien", "1010", "Stammkundin");

        CustomerLocal read = customers.findByLocalId(created.getLocalId());
        assertEquals("Berger", read.getLastName());
        assertEquals("Wien", read.getCity());
        assertEquals(created.getClientRef(), read.getClientRef());
        assertTrue(read.isDirty());
        // A lower-case fragment has to find "Berger", so the search is expected to match
        // substrings regardless of case.
        assertTrue(customers.searchCustomers("berg", 10).stream().anyMatch(c -> c.getLocalId().equals(read.getLocalId())));
    }

    @Test
    void categoryIsSavedReadBackAndSoftDeleted() {
        var categories = app.getCategoryService();
        CategoryLocal parent = categories.create("Wintersport", null);
        // The spaces around " Ski " are expected to be trimmed, as the assertion on the name below
        // shows.
        CategoryLocal child = categories.create(" Ski ", parent);

        CategoryLocal read = categories.findByLocalId(child.getLocalId());
        assertEquals("Ski", read.getName());
        assertEquals(parent.getLocalId(), read.getParentLocalId());
        assertEquals(child.getClientRef(), read.getClientRef());
        assertTrue(read.isDirty());
        assertNull(read.getServerId());

        // The delete is expected to be soft: the row is still found by localId with its deleted
        // flag set, while findAllActive and findByName leave it out.
        categories.delete(read);
        assertTrue(categories.findByLocalId(child.getLocalId()).isDeleted());
        assertTrue(categories.findAllActive().stream().noneMatch(c -> c.getLocalId().equals(child.getLocalId())));
        assertNull(categories.findByName("Ski"));
    }

    @Test
    void serializedProductWithUnitsIsSavedAndReadBack() {
        ProductLocal product = createSerializedProduct("Atomic Redster", "SN-100", "SN-101");

        var products = app.getProductService();
        ProductLocal read = products.findById(product.getLocalId());
        assertEquals("Atomic Redster", read.getName());
        assertTrue(read.isSerialized());
        assertEquals(product.getCategoryId(), read.getCategoryId());

        List<ProductUnitLocal> units = products.findUnitsByProduct(read);
        assertEquals(List.of("SN-100", "SN-101"), units.stream().map(ProductUnitLocal::getSerialNo).sorted().toList());
        assertTrue(units.stream().allMatch(u -> u.getStatus() == ProductUnitStatus.AVAILABLE));
        assertEquals(2, products.countAvailableUnits(read));
        assertEquals(2, products.getTotal(read)); // one UNIT_CREATE structural delta per unit

        // the stock row keeps its client reference when it is read and saved again
        var stock = app.getProductInventoryRepo();
        // The test replaces the client ref, saves the row, passes it through retryLater, and
        // expects the new ref to be unchanged afterwards.
        ProductInventoryLocal row = stock.findByProductLocalId(read.getLocalId());
        row.setClientRef(ClientEntityRef.random());
        stock.update(row);
        app.getInventoryService().retryLater(stock.findByProductLocalId(read.getLocalId()));
        assertEquals(row.getClientRef(), stock.findByProductLocalId(read.getLocalId()).getClientRef());
    }

    @Test
    void rentalIsCheckedOutAndReturned() {
        // Checkout (addLine/finalize/return) needs no server ids: only order conversion does.
        CustomerLocal customer = app.getCustomerService().createCustomer(
                "Max", "Huber", null, null, null, null, null, null, null);
        ProductLocal product = createSerializedProduct("Fischer RC4", "SN-200");
        ProductUnitLocal unit = app.getProductService().findUnitsByProduct(product).get(0);
        var rentals = app.getRentalService();

        // The steps run in this order: get or create the draft, assign a customer, add the unit's
        // line with quantity 1, then finalize.
        RentalLocal draft = rentals.getOrCreateOpenDraft();
        rentals.assignCustomer(draft, customer.getLocalId());
        rentals.addLine(draft, product.getLocalId(), unit.getLocalId(), 1);
        rentals.finalizeRental(draft);

        RentalLocal active = rentals.findByLocalId(draft.getLocalId());
        assertEquals("ACTIVE", active.getStatus());
        assertEquals(customer.getLocalId(), active.getCustomerLocalId());
        assertEquals(42L, active.getCreatedByServerId());
        assertEquals(1, rentals.findLinesByRentalLocalId(active.getLocalId()).size());
        // After checkout, the only unit is CHECKED_OUT, so nothing of the product is available.
        assertEquals(ProductUnitStatus.CHECKED_OUT, app.getProductService().findUnitbyId(unit.getLocalId()).getStatus());
        assertEquals(0, app.getProductService().getAvailable(product));

        // The condition is passed as the enum's name string.
        rentals.returnEntireRental(active.getLocalId(), ProductUnitCondition.GOOD.name(), "ok");

        RentalLocal returned = rentals.findByLocalId(active.getLocalId());
        assertEquals("RETURNED", returned.getStatus());
        assertNotNull(returned.getReturnDate());
        assertEquals(1, rentals.findLinesByRentalLocalId(returned.getLocalId()).get(0).getQuantityReturned());
        assertEquals(ProductUnitStatus.AVAILABLE, app.getProductService().findUnitbyId(unit.getLocalId()).getStatus());
        // After the return, the unit is AVAILABLE again and the available count goes back to 1.
        assertEquals(1, app.getProductService().getAvailable(product));
    }

    @Test
    void freshFolderStartsInSetupMode() {
        // This uses a separate home folder, so the shared database of the other tests is not seen.
        Path home = tmp.resolve("fresh-home");
        String previousHome = System.getProperty("user.home");
        String previousDb = System.getProperty("ralrimex.localDb");
        System.setProperty("user.home", home.toString());
        // "Test Desk" is the device name set in @BeforeAll, so the managed path is resolved for
        // that name.
        System.clearProperty("ralrimex.localDb"); // managed default path ~/.ralrimex-desktop/clients/<device>/
        try {
            assertEquals(StartupMode.SETUP_REQUIRED, new DesktopStartupService().determineMode());
            // Even in setup mode, determineMode is expected to have created the database file at
            // the managed path.
            assertTrue(Files.exists(Path.of(DesktopRuntimeConfig.managedDbPathFor("Test Desk"))));
        } finally {
            // previousDb is not null here because @BeforeAll set it, so setProperty cannot receive
            // a null value.
            System.setProperty("user.home", previousHome);
            System.setProperty("ralrimex.localDb", previousDb);
        }
    }

    /** Product creation needs a server-backed category: its server id is set as a sync ACK would set it. */
    private static ProductLocal createSerializedProduct(String name, String... serials) {
        // The product name is part of the category name, so each product gets a distinct category.
        CategoryLocal category = app.getCategoryService().create("Ski " + name, null);
        // 1000 plus the localId gives each category a distinct fake server id.
        category.setServerId(1000L + category.getLocalId());
        category.markSynced();
        // update writes every column, so the server id and the state set by markSynced are
        // persisted.
        app.getCategoryRepo().update(category);

        var products = app.getProductService();
        // The product refers to its category by the server id set above.
        ProductLocal product = products.create(
                name, "Testski", category.getServerId(), category.getName(), "ACTIVE", true, null);
        for (String serial : serials) {
            products.addUnit(ProductUnitLocal.newLocal(
                    product.getLocalId(), serial, null, ProductUnitCondition.NEW, ProductUnitStatus.AVAILABLE, null), product);
        }
        return product;
    }
}
