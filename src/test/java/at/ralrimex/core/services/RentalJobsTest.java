/*
 * Tests renting against a stub server: a shared helper builds a signed-in client with a customer,
 * a pooled cable product seeded with 5 and a serialized drill with two units, then syncs. Each
 * test drives the rental service from draft through lines, customer and checkout, then cancels,
 * returns or syncs. It checks stock counts, unit status and ledger rows after each step. The sync
 * tests add a second client on the same stub. They show that the rental, its lines, a changed due
 * date and the final return all reach it. The last test checks that a checkout made just after a
 * sync is pushed by the next triggered cycle.
 */
package at.ralrimex.core.services;

import at.ralrimex.core.config.DesktopAppConfig;
import at.ralrimex.core.models.CategoryLocal;
import at.ralrimex.core.models.CustomerLocal;
import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.models.RentalLineLocal;
import at.ralrimex.core.models.RentalLocal;
import at.ralrimex.core.sync.util.SyncCoordinator.SyncCycleResult;
import at.ralrimex.domain.inventory.enums.ProductUnitCondition;
import at.ralrimex.domain.inventory.enums.ProductUnitStatus;
import at.ralrimex.testsupport.TestClients;
import at.ralrimex.testsupport.TestStub;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Rentals: lending (Ausleihe) and taking back (Rückgabe) through RentalService as DesktopAppConfig joins it, synced through the stub. */
class RentalJobsTest {

    /**
     * Static, so every test in the class talks to one stub instance; the device name is appended
     * to category and product names so the tests' data stay apart on it.
     */
    @RegisterExtension
    static final TestStub stub = new TestStub();

    /** A signed-in client with a customer, a pooled product with 5 in stock and a serialized product with two units, all synced. */
    private record Shop(DesktopAppConfig app, RentalService rentals, ProductService products,
                        CustomerLocal customer, ProductLocal cable, ProductLocal drill, ProductUnitLocal unit1, ProductUnitLocal unit2) {

        /**
         * Re-reads the product by local id, so the count reflects what the rental calls changed
         * rather than the copy held in the record.
         */
        int cablesAvailable() {
            return products.getAvailable(products.findById(cable.getLocalId()));
        }

        /**
         * Reloads the unit so its status and condition are current; the record's unit objects keep
         * the values they had at creation.
         */
        ProductUnitLocal unit(ProductUnitLocal unit) {
            return products.findUnitbyId(unit.getLocalId());
        }

        /**
         * Tests rely on lines coming back in the order they were added: index 0 is the cable line,
         * index 1 the drill line.
         */
        List<RentalLineLocal> lines(RentalLocal rental) {
            return rentals.findLinesByRentalLocalId(rental.getLocalId());
        }

        /** Cart → checkout: 2 cables and unit 1 for the customer. */
        RentalLocal lend() {
            // Each step works on the same draft, so order matters: lines first, then the customer,
            // then checkout on a freshly loaded copy.
            RentalLocal draft = rentals.getOrCreateOpenDraft();
            // A pooled product takes no unit id, only a quantity; 2 of the 5 seeded cables.
            rentals.addLine(draft, cable.getLocalId(), null, 2);
            // A serialized product names the exact unit, with quantity 1.
            rentals.addLine(draft, drill.getLocalId(), unit1.getLocalId(), 1);
            rentals.assignCustomer(draft, customer.getLocalId());
            rentals.finalizeRental(rentals.findByLocalId(draft.getLocalId()));
            // Loaded again so the caller sees the status finalizing set, not the draft's old one.
            return rentals.findByLocalId(draft.getLocalId());
        }
    }

    /**
     * Syncs after creating the category so the re-read category carries a server id for the
     * products to reference; the second sync pushes products, units, stock and customer.
     */
    private static Shop shop(Path dir, String device) {
        DesktopAppConfig app = TestClients.signedIn(dir, device, stub.baseUrl());
        app.getCategoryService().create("Werkzeug " + device, null);
        TestClients.sync(app);
        CategoryLocal category = app.getCategoryService().findByName("Werkzeug " + device);

        CustomerLocal customer = app.getCustomerService().createCustomer(
                "Anna", "Berger", null, null, "ACTIVE", null, "Wien", null, null);
        ProductService products = app.getProductService();
        // false marks the cable as pooled; the drill below passes true and so needs units.
        ProductLocal cable = products.create("Kabeltrommel " + device, null, category.getServerId(), category.getName(), "ACTIVE", false, null);
        // Gives the pooled product its starting count of 5, which every availability assertion
        // below counts from.
        products.seedInitialStock(cable, 5);
        ProductLocal drill = products.create("Bohrhammer " + device, null, category.getServerId(), category.getName(), "ACTIVE", true, null);
        ProductUnitLocal unit1 = unit(products, drill, device + "-1");
        ProductUnitLocal unit2 = unit(products, drill, device + "-2");
        TestClients.sync(app);
        return new Shop(app, app.getRentalService(), products, customer, cable, drill, unit1, unit2);
    }

    /**
     * Builds a unit in GOOD condition and AVAILABLE status and attaches it to the drill, returning
     * the same object passed to addUnit.
     */
    private static ProductUnitLocal unit(ProductService products, ProductLocal drill, String serialNo) {
        ProductUnitLocal unit = new ProductUnitLocal();
        unit.setSerialNo(serialNo);
        unit.setCondition(ProductUnitCondition.GOOD);
        unit.setStatus(ProductUnitStatus.AVAILABLE);
        products.addUnit(unit, drill);
        return unit;
    }

    // =========================
    // Ausleihe
    // =========================

    @Test
    void checkoutLendsPooledAndSerializedItems(@TempDir Path dir) {
        Shop shop = shop(dir, "Ausleihe");

        RentalLocal rental = shop.lend();

        assertEquals("ACTIVE", rental.getStatus());
        assertEquals(shop.customer().getLocalId(), rental.getCustomerLocalId());
        // 5 seeded minus 2 lent gives 3.
        assertEquals(3, shop.cablesAvailable());
        assertEquals(ProductUnitStatus.CHECKED_OUT, shop.unit(shop.unit1()).getStatus());
        // Only the named unit is checked out; unit 2 of the same product stays available.
        assertEquals(ProductUnitStatus.AVAILABLE, shop.unit(shop.unit2()).getStatus());
        assertEquals(List.of(2, 1), shop.lines(rental).stream().map(RentalLineLocal::getQuantity).toList());
    }

    @Test
    void checkoutRefusesAMissingCustomerStockThatIsNotThereAndAnEmptyCart(@TempDir Path dir) {
        Shop shop = shop(dir, "Regeln");
        RentalService rentals = shop.rentals();
        RentalLocal draft = rentals.getOrCreateOpenDraft();

        // Puts all 5 cables in the cart, so none remain for the check below.
        rentals.addLine(draft, shop.cable().getLocalId(), null, 5);
        RuntimeException noCustomer = assertThrows(RuntimeException.class,
                () -> rentals.finalizeRental(rentals.findByLocalId(draft.getLocalId())));
        assertTrue(noCustomer.getMessage().contains("Customer must be selected before finalizing."), noCustomer.getMessage());
        assertEquals("DRAFT", rentals.findByLocalId(draft.getLocalId()).getStatus());

        RuntimeException noStock = assertThrows(RuntimeException.class,
                () -> rentals.addLine(draft, shop.cable().getLocalId(), null, 1));
        assertTrue(noStock.getMessage().contains("Not enough stock available."), noStock.getMessage());

        rentals.addLine(draft, shop.drill().getLocalId(), shop.unit1().getLocalId(), 1);
        RuntimeException unitOut = assertThrows(RuntimeException.class,
                () -> rentals.addLine(draft, shop.drill().getLocalId(), shop.unit1().getLocalId(), 1));
        assertTrue(unitOut.getMessage().contains("Unit is not available."), unitOut.getMessage());
        // A serialized product without a unit id is rejected as an illegal argument, not a stock
        // error.
        assertThrows(IllegalArgumentException.class,
                () -> rentals.addLine(draft, shop.drill().getLocalId(), null, 1));

        // Removing every line gives the stock back and leaves an empty cart that cannot be checked out.
        rentals.assignCustomer(draft, shop.customer().getLocalId());
        // The customer is assigned first so the final refusal can only come from the empty cart.
        shop.lines(draft).forEach(line -> rentals.removeLine(draft, line));
        assertEquals(5, shop.cablesAvailable());
        assertEquals(ProductUnitStatus.AVAILABLE, shop.unit(shop.unit1()).getStatus());
        RuntimeException empty = assertThrows(RuntimeException.class,
                () -> rentals.finalizeRental(rentals.findByLocalId(draft.getLocalId())));
        assertTrue(empty.getMessage().contains("Cannot finalize empty rental."), empty.getMessage());
    }

    @Test
    void cancelDraftDiscardsItAndReleasesStockAndUnits(@TempDir Path dir) {
        Shop shop = shop(dir, "Verwerfen");
        RentalService rentals = shop.rentals();
        RentalLocal draft = rentals.getOrCreateOpenDraft();
        rentals.addLine(draft, shop.cable().getLocalId(), null, 2);
        rentals.addLine(draft, shop.drill().getLocalId(), shop.unit1().getLocalId(), 1);
        // The draft already holds the stock before checkout: 5 minus 2 leaves 3.
        assertEquals(3, shop.cablesAvailable());

        rentals.cancelDraft(rentals.findByLocalId(draft.getLocalId()));

        // After cancelling, looking the draft up by its local id throws, so the row no longer
        // exists.
        assertThrows(IllegalArgumentException.class, () -> rentals.findByLocalId(draft.getLocalId()));
        assertTrue(shop.lines(draft).isEmpty());
        assertEquals(5, shop.cablesAvailable());
        assertEquals(ProductUnitStatus.AVAILABLE, shop.unit(shop.unit1()).getStatus());
        // A fresh draft is created with a new id instead of reviving the cancelled one.
        assertNotEquals(draft.getLocalId(), rentals.getOrCreateOpenDraft().getLocalId());
    }

    @Test
    void cancellingACheckoutNotYetSyncedReleasesStockAndUnitsAndDropsItsLines(@TempDir Path dir) {
        Shop shop = shop(dir, "Storno");
        RentalService rentals = shop.rentals();
        RentalLocal rental = shop.lend();
        // No server id proves the checkout has not been synced, which is the case this test
        // covers.
        assertNull(rental.getServerId());

        rentals.cancelRental(rental);

        assertThrows(IllegalArgumentException.class, () -> rentals.findByLocalId(rental.getLocalId()));
        assertTrue(shop.lines(rental).isEmpty());
        assertEquals(5, shop.cablesAvailable());
        assertEquals(ProductUnitStatus.AVAILABLE, shop.unit(shop.unit1()).getStatus());
    }

    // =========================
    // Rückgabe
    // =========================

    @Test
    void partialThenFullReturnBringsStockAndUnitsBack(@TempDir Path dir) {
        Shop shop = shop(dir, "Rueckgabe");
        RentalService rentals = shop.rentals();
        RentalLocal rental = shop.lend();
        // Line order follows lend(): cables first, drill second.
        RentalLineLocal cables = shop.lines(rental).get(0);
        RentalLineLocal drill = shop.lines(rental).get(1);

        // Command fields: rental id, line id, quantity, condition, notes; returning 1 of the 2
        // cables.
        rentals.returnLine(new RentalService.ReturnLineCommand(rental.getLocalId(), cables.getLocalId(), 1, null, null));
        // A partial return leaves the rental ACTIVE; availability goes from 3 to 4.
        assertEquals("ACTIVE", rentals.findByLocalId(rental.getLocalId()).getStatus());
        assertEquals(1, shop.lines(rental).get(0).getQuantityReturned());
        assertEquals(4, shop.cablesAvailable());

        // Only 1 cable is still out, so returning 2 more (1 + 2 = 3 > 2 lent) is refused.
        RuntimeException tooMany = assertThrows(RuntimeException.class, () -> rentals.returnLine(
                new RentalService.ReturnLineCommand(rental.getLocalId(), cables.getLocalId(), 2, null, null)));
        assertTrue(tooMany.getMessage().contains("Invalid return quantity."), tooMany.getMessage());

        // Returning the unit with a condition and note writes both onto the unit while making it
        // available again.
        rentals.returnLine(new RentalService.ReturnLineCommand(rental.getLocalId(), drill.getLocalId(), 1, "DAMAGED", "Bohrfutter locker"));
        ProductUnitLocal unit = shop.unit(shop.unit1());
        assertEquals(ProductUnitStatus.AVAILABLE, unit.getStatus());
        assertEquals(ProductUnitCondition.DAMAGED, unit.getCondition());
        assertEquals("Bohrfutter locker", unit.getNotes());

        // Returns whatever is still out, here the last cable, bringing availability back to 5 and
        // closing the rental with a return date.
        rentals.returnEntireRental(rental.getLocalId(), "GOOD", null);
        RentalLocal returned = rentals.findByLocalId(rental.getLocalId());
        assertEquals("RETURNED", returned.getStatus());
        assertNotNull(returned.getReturnDate());
        assertEquals(5, shop.cablesAvailable());
        assertTrue(shop.lines(rental).stream().allMatch(l -> l.getQuantityReturned() == l.getQuantity()));

        // Once RETURNED, the rental accepts no further line returns.
        RuntimeException closed = assertThrows(RuntimeException.class, () -> rentals.returnLine(
                new RentalService.ReturnLineCommand(rental.getLocalId(), cables.getLocalId(), 1, null, null)));
        assertTrue(closed.getMessage().contains("Only ACTIVE rentals can be returned."), closed.getMessage());
    }

    // =========================
    // Sync
    // =========================

    @Test
    void rentalRoundTripsThroughTheStubToASecondClient(@TempDir Path dir) {
        // Each client gets its own subdirectory, so the two hold separate local data.
        Shop shop = shop(dir.resolve("a"), "Kassa A");
        RentalService rentals = shop.rentals();
        RentalLocal rental = shop.lend();
        TestClients.sync(shop.app());

        RentalLocal synced = rentals.findByLocalId(rental.getLocalId());
        assertNotNull(synced.getServerId());
        assertFalse(synced.isDirty());
        // Every line also got a server id and was cleared of its dirty flag by the sync.
        assertTrue(shop.lines(rental).stream().allMatch(l -> l.getServerId() != null && !l.isDirty()));
        assertEquals(3, shop.cablesAvailable());
        // the server's own ledger rows of the checkout replace the client's projection in the journal
        assertEquals(List.of("CHECKOUT -1 SERVER", "CHECKOUT -2 SERVER"), rentalRows(shop.app()));

        OffsetDateTime extended = OffsetDateTime.parse("2030-01-31T00:00Z");
        // Changes only the cable line's due date; the second client later finds it through the
        // non-serialized line.
        rentals.extendLineDueDate(shop.lines(rental).get(0), extended);
        TestClients.sync(shop.app());

        // A fresh second client gets the rental with its lines, not only the header.
        DesktopAppConfig b = TestClients.signedIn(dir.resolve("b"), "Kassa B", stub.baseUrl());
        TestClients.sync(b);
        // Looked up by server id because local ids are assigned per client.
        RentalLocal seen = b.getRentalRepo().findByServerId(synced.getServerId());
        assertEquals("ACTIVE", seen.getStatus());
        assertEquals("Anna Berger", b.getCustomerService().getDisplayNameByLocalId(seen.getCustomerLocalId()));
        List<RentalLineLocal> seenLines = b.getRentalService().findLinesByRentalLocalId(seen.getLocalId());
        assertEquals(2, seenLines.size());
        // Compared as instants so a different offset on the second client still matches.
        assertEquals(extended.toInstant(), seenLines.stream()
                .filter(l -> !l.isSerialized()).findFirst().orElseThrow().getLineDueDate().toInstant());
        assertTrue(b.getRentalService().loadOverviewRows().stream()
                .anyMatch(row -> row.localId() == seen.getLocalId() && row.status().equals("ACTIVE")));

        // Returned on client A and synced; client B only learns of it on its own next sync.
        rentals.returnEntireRental(rental.getLocalId(), "GOOD", null);
        TestClients.sync(shop.app());
        RentalLocal back = rentals.findByLocalId(rental.getLocalId());
        assertEquals("RETURNED", back.getStatus());
        assertFalse(back.isDirty());
        assertEquals(5, shop.cablesAvailable());
        assertEquals(ProductUnitStatus.AVAILABLE, shop.unit(shop.unit1()).getStatus());

        TestClients.sync(b);
        assertEquals("RETURNED", b.getRentalRepo().findByServerId(synced.getServerId()).getStatus());
        // Sorted rows: the two checkout rows of −1 (unit) and −2 (cables) plus their two return
        // rows of +1 and +2, all with server origin.
        assertEquals(List.of("CHECKOUT -1 SERVER", "CHECKOUT -2 SERVER", "RETURN_LINE_UI 1 SERVER", "RETURN_LINE_UI 2 SERVER"),
                rentalRows(b));
        // The cable tops the list with 2 moved.
        assertEquals(new ReportService.DashboardProductMovementRow("Kabeltrommel Kassa A", 2),
                b.getReportService().findTopMovedProducts(5).getFirst());
    }

    /** The rental rows of a client's journal (Berichte → Transaktionen) as "reason delta origin". */
    private static List<String> rentalRows(DesktopAppConfig app) {
        // Keeps only ledger rows linked to a rental by server or local id, then sorts the
        // formatted strings so the result does not depend on the journal's row order.
        return app.getReportService().findInventoryTransactions(ReportService.InventoryTxnFilter.defaults()).stream()
                .filter(row -> row.rentalServerId() != null || row.rentalLocalId() != null)
                .map(row -> row.reason() + " " + row.delta() + " " + row.origin())
                .sorted()
                .toList();
    }

    @Test
    void aCheckoutRightAfterASyncIsPushedOnTheNextTick(@TempDir Path dir) throws Exception {
        Shop shop = shop(dir, "Kassa Takt");
        RentalLocal rental = shop.lend();

        // The cart asks for a sync at once (debounced, so soon after the last one); the scheduler asks again later.
        shop.app().getSyncCoordinator().syncMutationsAsync();
        // Waits so the next request is not merged into the one just made.
        Thread.sleep(2_100);
        CompletableFuture<SyncCycleResult> tick = new CompletableFuture<>();
        // The listener is set after the first request, so only a cycle reported after this point
        // completes the future.
        shop.app().getSyncCoordinator().setSyncCycleListener(tick::complete);
        shop.app().getSyncCoordinator().syncMutationsAsync();

        // The timeout fails the test instead of hanging if no cycle is reported.
        assertTrue(tick.get(30, TimeUnit.SECONDS).success());
        assertNotNull(shop.rentals().findByLocalId(rental.getLocalId()).getServerId());
    }
}
