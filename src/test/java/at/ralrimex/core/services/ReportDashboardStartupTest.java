/*
 * Tests for the report, dashboard and startup services against a fresh stub server per test. Most
 * tests build a shop with a synced category, a pooled product seeded with 5, a serialized drill
 * with one unit and a customer. Some also rent items out or add an order. They then check the
 * transaction journal and its filters, the stock snapshot and CSV export, the sync cursor and
 * unsynced-entity views, and the dashboard counts. The last test shows that the startup check
 * compares system properties with the registered device, choosing login or a mismatch screen.
 */
package at.ralrimex.core.services;

import at.ralrimex.core.config.DesktopAppConfig;
import at.ralrimex.core.models.CategoryLocal;
import at.ralrimex.core.models.CustomerLocal;
import at.ralrimex.core.models.OrderLocal;
import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.models.RentalLocal;
import at.ralrimex.core.models.ui.OrderOverviewRow;
import at.ralrimex.core.models.ui.report.InventoryBalanceReportRow;
import at.ralrimex.core.models.ui.report.InventoryTxnReportRow;
import at.ralrimex.core.models.ui.report.LocalEntityHealthRow;
import at.ralrimex.core.models.ui.report.SyncCursorReportRow;
import at.ralrimex.core.services.ReportService.InventorySnapshotFilter;
import at.ralrimex.core.services.ReportService.InventoryTxnFilter;
import at.ralrimex.domain.inventory.enums.ProductUnitCondition;
import at.ralrimex.domain.inventory.enums.ProductUnitStatus;
import at.ralrimex.stubs.StubServer;
import at.ralrimex.testsupport.TestClients;
import at.ralrimex.ui.startup.DesktopStartupService;
import at.ralrimex.ui.startup.StartupMode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Reports (Berichte), the dashboard figures and the startup mode, through the services DesktopAppConfig joins. */
class ReportDashboardStartupTest {

    /**
     * Replaced for each test by the setup below, so no test sees another's server data.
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

    /** A signed-in shop: synced category, pooled "Leiter" (5 seeded), serialized "Bohrer" with unit B-1, customer Anna. */
    private record Shop(DesktopAppConfig app, ProductLocal ladder, ProductLocal drill, ProductUnitLocal unit,
                        CustomerLocal customer) {
    }

    /**
     * The ladder's name is a parameter so the report test can use one with quotes and a comma to
     * exercise CSV escaping.
     */
    private Shop shop(Path dir, String ladderName) {
        DesktopAppConfig app = TestClients.signedIn(dir, "Kassa 1", stub.baseUrl());
        app.getCategoryService().create("Werkzeug", null);
        TestClients.sync(app);
        CategoryLocal category = app.getCategoryService().findByName("Werkzeug");
        ProductService products = app.getProductService();
        ProductLocal ladder = products.create(ladderName, null, category.getServerId(), category.getName(), "ACTIVE", false, null);
        products.seedInitialStock(ladder, 5);
        ProductLocal drill = products.create("Bohrer", null, category.getServerId(), category.getName(), "ACTIVE", true, null);
        // Arguments: owning product id, serial "B-1", condition NEW, status AVAILABLE.
        ProductUnitLocal unit = ProductUnitLocal.newLocal(
                drill.getLocalId(), "B-1", null, ProductUnitCondition.NEW, ProductUnitStatus.AVAILABLE, null);
        products.addUnit(unit, drill);
        CustomerLocal customer = app.getCustomerService().createCustomer(
                "Anna", "Berger", "anna@example.at", null, "ACTIVE", null, null, null, null);
        TestClients.sync(app);
        // Products are re-read after the sync so they carry server ids; the unit and customer are
        // returned as created.
        return new Shop(app, products.findById(ladder.getLocalId()), products.findById(drill.getLocalId()), unit, customer);
    }

    /** Rents 2 ladders and the drill unit to Anna (not synced yet, so the ledger still holds the rental's projections). */
    private RentalLocal rentOut(Shop shop) {
        RentalService rentals = shop.app().getRentalService();
        RentalLocal rental = rentals.getOrCreateOpenDraft();
        rentals.addLine(rental, shop.ladder().getLocalId(), null, 2);
        rentals.addLine(rental, shop.drill().getLocalId(), shop.unit().getLocalId(), 1);
        rentals.assignCustomer(rental, shop.customer().getLocalId());
        rentals.finalizeRental(rentals.findByLocalId(rental.getLocalId()));
        return rental;
    }

    /**
     * Empty search text, no date bounds and all three flags off; only reason, origin and direction
     * vary.
     */
    private static InventoryTxnFilter txnFilter(String reason, String origin, String direction) {
        return new InventoryTxnFilter("", null, null, reason, origin, direction, false, false, false);
    }

    @Test
    void reportsShowTheJournalTheSnapshotAndExportWhatIsShown(@TempDir Path dir) throws Exception {
        Shop shop = shop(dir, "Leiter \"XL\", 3m");
        ReportService reports = shop.app().getReportService();

        List<InventoryTxnReportRow> journal = reports.findInventoryTransactions(InventoryTxnFilter.defaults());
        // The unit row comes first although the seed was recorded earlier, so the journal lists
        // newest rows first.
        assertEquals(List.of("UNIT_CREATE", "INIT_SEED"), journal.stream().map(InventoryTxnReportRow::reason).toList());
        assertEquals("B-1", journal.get(0).unitDisplay());
        assertEquals(5, journal.get(1).delta());
        assertEquals("IN", journal.get(1).direction());
        assertNotNull(journal.get(1).serverId(), "the synced seed txn carries its server id");

        List<InventoryBalanceReportRow> snapshot = reports.findInventorySnapshot(InventorySnapshotFilter.defaults());
        // Sorted by name, "Bohrer" before the ladder, with 1 unit and 5 pieces available.
        assertEquals(List.of("Bohrer", "Leiter \"XL\", 3m"), snapshot.stream().map(InventoryBalanceReportRow::productName).toList());
        assertEquals(List.of(1, 5), snapshot.stream().map(InventoryBalanceReportRow::available).toList());
        assertEquals(List.of("Werkzeug"), reports.findSnapshotCategories());
        // Lower-case "leit" still matches "Leiter", so the name search ignores case.
        assertEquals(1, reports.findInventorySnapshot(new InventorySnapshotFilter("leit", "Werkzeug", "ACTIVE")).size());
        assertEquals(0, reports.findInventorySnapshot(new InventorySnapshotFilter("", "ALLE", "INACTIVE")).size());

        Path txnCsv = dir.resolve("export/txn.csv");
        Path snapshotCsv = dir.resolve("export/snapshot.csv");
        InventorySnapshotFilter onlyLadder = new InventorySnapshotFilter("Leiter", "ALLE", "ALLE");
        // Export applies the same filters as the views: only the INIT_SEED row and only the
        // ladder.
        reports.exportReportsAsCsv(txnFilter("INIT_SEED", "ALLE", "ALLE"), onlyLadder, txnCsv, snapshotCsv);

        List<String> txnLines = Files.readAllLines(txnCsv, StandardCharsets.UTF_8);
        assertEquals(2, txnLines.size(), "header plus the one row the reason filter shows");
        assertTrue(txnLines.get(0).startsWith("local_id,server_id,created_at,product,"));
        // Embedded quotes are doubled and the whole field quoted; the pooled product shows a dash
        // for the unit column.
        assertTrue(txnLines.get(1).contains(",\"Leiter \"\"XL\"\", 3m\",\"—\",\"5\",\"IN\",\"INIT_SEED\",\"CLIENT_STRUCTURAL\","),
                txnLines.get(1));
        assertEquals(List.of(
                "product_local_id,product_name,category_name,serialized,total,available,reserved,ui_rentable,status",
                "\"" + shop.ladder().getLocalId() + "\",\"Leiter \"\"XL\"\", 3m\",\"Werkzeug\",\"false\",\"5\",\"5\",\"0\",\"5\",\"ACTIVE\""
        ), Files.readAllLines(snapshotCsv, StandardCharsets.UTF_8));
    }

    @Test
    void journalFiltersSplitTheLedgerByReasonOriginDirectionDateAndSyncState(@TempDir Path dir) {
        Shop shop = shop(dir, "Leiter");
        // Takes 1 ladder out by hand after the sync, so this row is the only unsynced one.
        shop.app().getProductService().adjustStructuralStock(shop.ladder(), -1);
        rentOut(shop);
        ReportService reports = shop.app().getReportService();

        // Two setup rows, the manual adjustment and two add-line rows: 5.
        assertEquals(5, reports.findInventoryTransactions(InventoryTxnFilter.defaults()).size());
        assertEquals(List.of("ADD_LINE", "ADD_LINE", "MANUAL_ADJUSTMENT"), reasons(reports, txnFilter("ALLE", "ALLE", "OUT")));
        assertEquals(List.of("UNIT_CREATE", "INIT_SEED"), reasons(reports, txnFilter("ALLE", "ALLE", "IN")));
        assertEquals(List.of("ADD_LINE", "ADD_LINE"), reasons(reports, txnFilter("ALLE", "CLIENT_PROJECTION", "ALLE")));
        assertEquals(List.of("MANUAL_ADJUSTMENT"), reasons(reports, txnFilter("MANUAL_ADJUSTMENT", "CLIENT_STRUCTURAL", "OUT")));
        // A manual adjustment is client-structural, so the SERVER origin filter finds nothing.
        assertEquals(List.of(), reasons(reports, txnFilter("MANUAL_ADJUSTMENT", "SERVER", "ALLE")));

        // unsynced: only the manual adjustment; synced: the rest (projections are stored as synced)
        assertEquals(List.of("MANUAL_ADJUSTMENT"),
                reasons(reports, new InventoryTxnFilter("", null, null, "ALLE", "ALLE", "ALLE", true, false, false)));
        // Second flag: the 4 synced rows; the 5 minus the unsynced adjustment.
        assertEquals(4, reports.findInventoryTransactions(
                new InventoryTxnFilter("", null, null, "ALLE", "ALLE", "ALLE", false, true, false)).size());
        // Third flag keeps the drill's two rows, the same two the "bohr" search finds below.
        assertEquals(List.of("ADD_LINE", "UNIT_CREATE"),
                reasons(reports, new InventoryTxnFilter("", null, null, "ALLE", "ALLE", "ALLE", false, false, true)));
        assertEquals(List.of("ADD_LINE", "UNIT_CREATE"),
                reasons(reports, new InventoryTxnFilter("bohr", null, null, "ALLE", "ALLE", "ALLE", false, false, false)));

        // date range as the reports view builds it: from = start of day, to = end of day (UTC)
        LocalDate today = LocalDate.parse(reports.findInventoryTransactions(InventoryTxnFilter.defaults()).get(0).createdAt().substring(0, 10));
        assertEquals(5, reports.findInventoryTransactions(new InventoryTxnFilter("", dayStart(today), dayEnd(today),
                "ALLE", "ALLE", "ALLE", false, false, false)).size());
        // Starting the range a day later excludes every row; ending it the day before does the
        // same below.
        assertEquals(0, reports.findInventoryTransactions(new InventoryTxnFilter("", dayStart(today.plusDays(1)), null,
                "ALLE", "ALLE", "ALLE", false, false, false)).size());
        assertEquals(0, reports.findInventoryTransactions(new InventoryTxnFilter("", null, dayEnd(today.minusDays(1)),
                "ALLE", "ALLE", "ALLE", false, false, false)).size());
    }

    @Test
    void inspectorListsTheSyncCursorsAndWhatIsNotSyncedYet(@TempDir Path dir) {
        DesktopAppConfig app = TestClients.signedIn(dir, "Kassa 1", stub.baseUrl());
        ReportService reports = app.getReportService();
        // A freshly signed-in client shows a single LATEST cursor with no value.
        assertEquals(List.of(new SyncCursorReportRow("LATEST", "-")), reports.findSyncCursorState());

        // Creating the draft is enough to make it the only unsynced entity, dirty and without a
        // server id.
        RentalLocal draft = app.getRentalService().getOrCreateOpenDraft();
        List<LocalEntityHealthRow> unsynced = reports.findDirtyLocalState();
        assertEquals(List.of("Rental"), unsynced.stream().map(LocalEntityHealthRow::entityType).toList());
        assertEquals(draft.getLocalId(), unsynced.get(0).localId());
        assertNull(unsynced.get(0).serverId());
        assertTrue(unsynced.get(0).dirty());

        TestClients.sync(app);
        // After one sync each scope has its own cursor, listed alphabetically, and all have a
        // value.
        assertEquals(List.of("CATEGORIES", "CUSTOMERS", "INVENTORY", "ORDERS", "PRODUCTS", "RENTALS"),
                reports.findSyncCursorState().stream().map(SyncCursorReportRow::scope).toList());
        assertTrue(reports.findSyncCursorState().stream().noneMatch(row -> "-".equals(row.cursorValue())));
    }

    @Test
    void dashboardFiguresComeFromTheLocalData(@TempDir Path dir) {
        Shop shop = shop(dir, "Leiter");
        DesktopAppConfig app = shop.app();
        rentOut(shop);
        OrderService orders = app.getOrderService();
        // Draft order for Anna with one pooled ladder, alongside the rental from rentOut.
        OrderLocal order = orders.createDraftOrder(shop.customer().getLocalId(), "Hochzeit", null, null, null);
        orders.addPooledLine(order, shop.ladder().getLocalId(), 1, null);

        assertEquals(1, app.getCustomerService().countLocal());
        assertEquals(2, app.getProductService().countLocal());
        assertEquals(1, app.getRentalService().countActive());
        // The single order counts as active here even though it is still a draft.
        assertEquals(1, orders.countActive());

        var recentRentals = app.getRentalService().loadOverviewRows();
        assertEquals(1, recentRentals.size());
        assertEquals("Anna Berger", recentRentals.get(0).customer());
        var recentOrders = orders.loadOverviewRows();
        assertEquals(List.of("Hochzeit"), recentOrders.stream().map(OrderOverviewRow::title).toList());
        assertEquals("Anna Berger", recentOrders.get(0).customer());

        ReportService reports = app.getReportService();
        // Expected figures are 2 for the ladder and 1 for the drill, the quantities rented out; a
        // limit of 1 keeps only the top row.
        assertEquals(List.of(new ReportService.DashboardProductMovementRow("Leiter", 2),
                        new ReportService.DashboardProductMovementRow("Bohrer", 1)),
                reports.findTopMovedProducts(4));
        assertEquals(List.of(new ReportService.DashboardProductMovementRow("Leiter", 2)), reports.findTopMovedProducts(1));
        // The drill, whose only unit is rented, is the one warning, carrying 0 and 1.
        assertEquals(List.of(new ReportService.DashboardInventoryWarningRow("Bohrer", 0, 1)),
                reports.findInventoryWarnings(4));
    }

    @Test
    void startupGoesToLoginForTheRegisteredDeviceAndToSetupOnAMismatch(@TempDir Path dir) {
        // Registers the client as "Kassa 1" at a location; only the properties set below change
        // what startup sees.
        TestClients.signedIn(dir, "Kassa 1", stub.baseUrl());
        DesktopStartupService startup = new DesktopStartupService();
        assertEquals(StartupMode.LOGIN_REQUIRED, startup.determineMode());
        assertNull(startup.getEnvironmentMismatchMessage());

        // The same service returns a new mode after a property changes, so each call reads the
        // settings again.
        System.setProperty("ralrimex.deviceName", "Kassa 2");
        assertEquals(StartupMode.ENVIRONMENT_MISMATCH, startup.determineMode());
        // The mismatch message names both the registered and the configured device.
        assertTrue(startup.getEnvironmentMismatchMessage().contains("device name: Kassa 1"));
        assertTrue(startup.getEnvironmentMismatchMessage().contains("device name: Kassa 2"));

        System.setProperty("ralrimex.deviceName", "Kassa 1");
        System.setProperty("ralrimex.locationId", "2");
        assertEquals(StartupMode.ENVIRONMENT_MISMATCH, startup.determineMode());
        assertTrue(startup.getEnvironmentMismatchMessage().contains("location id: 2"));

        // Once both values match again, the mode returns to login and the message is cleared.
        System.setProperty("ralrimex.locationId", "1");
        assertEquals(StartupMode.LOGIN_REQUIRED, startup.determineMode());
        assertNull(startup.getEnvironmentMismatchMessage());
    }

    private static List<String> reasons(ReportService reports, InventoryTxnFilter filter) {
        return reports.findInventoryTransactions(filter).stream().map(InventoryTxnReportRow::reason).toList();
    }

    private static OffsetDateTime dayStart(LocalDate day) {
        return day.atStartOfDay().atOffset(ZoneOffset.UTC);
    }

    private static OffsetDateTime dayEnd(LocalDate day) {
        // The last nanosecond of the day, 23:59:59.999999999 UTC, so the range covers the whole
        // day without spilling into the next.
        return day.plusDays(1).atStartOfDay().minusNanos(1).atOffset(ZoneOffset.UTC);
    }
}
