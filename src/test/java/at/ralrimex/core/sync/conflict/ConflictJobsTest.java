/*
 * Runs two signed-in desktop clients, A and B, each with its own folder, against one stub server.
 * It checks how B's sync handles edits that A already pushed. shop builds a category, customer and
 * stocked product on A, creates B, and hands both to newRental, which makes an active rental and
 * syncs A and then B so both devices know it. The helpers then change the same product, customer
 * or rental on both devices, syncing A first, so B's push meets newer server versions. The tests
 * check that the conflicts are counted, announced on ConflictEventBus, kept over later pulls,
 * shown in an open product list, and cleared by discard or retryLater.
 */
package at.ralrimex.core.sync.conflict;

import at.ralrimex.core.config.DesktopAppConfig;
import at.ralrimex.core.models.CategoryLocal;
import at.ralrimex.core.models.CustomerLocal;
import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.RentalLocal;
import at.ralrimex.core.models.ui.ProductOverviewRow;
import at.ralrimex.core.services.ProductService;
import at.ralrimex.core.services.RentalService;
import at.ralrimex.core.sync.event.ConflictEventBus;
import at.ralrimex.domain.sync.kernel.ConflictType;
import at.ralrimex.testsupport.TestClients;
import at.ralrimex.testsupport.TestFx;
import at.ralrimex.testsupport.TestStub;
import at.ralrimex.ui.nav.AppRouter;
import at.ralrimex.ui.nav.Route;
import at.ralrimex.ui.nav.ViewFactory;
import at.ralrimex.ui.sync.SyncAutoTrigger;
import javafx.scene.Scene;
import javafx.scene.control.TableView;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static at.ralrimex.testsupport.TestFx.onFx;
import static org.junit.jupiter.api.Assertions.*;

/** Sync conflicts between two devices on one stub: raised, listed, resolved. */
class ConflictJobsTest {

    /**
     * The field is static, so both tests share one stub server and its data. The tag passed to
     * shop keeps their category, customer and product names apart, which matters because the
     * category is later looked up by name.
     */
    @RegisterExtension
    static final TestStub stub = new TestStub();

    /** Two devices that both know one product and one active rental of it. */
    private record Shop(DesktopAppConfig a, DesktopAppConfig b, long productId, long rentalId,
                        CategoryLocal category, CustomerLocal customer) {
        /**
         * Looks the product up by server id in the given device's own repository, so each device
         * works on its own local copy.
         */
        ProductLocal product(DesktopAppConfig app) {
            return app.getProductLocalRepo().findByServerId(productId);
        }

        RentalLocal rental(DesktopAppConfig app) {
            return rental(app, rentalId);
        }

        /**
         * Same lookup by server id for any rental, used for the second rental of the cancel test.
         */
        RentalLocal rental(DesktopAppConfig app, long serverId) {
            return app.getRentalRepo().findByServerId(serverId);
        }
    }

    /**
     * Order matters here. The category is synced before the product is made, because create is
     * given the category's server id. B is signed in only after A's second sync, and it receives
     * the data through the syncs in newRental.
     */
    private static Shop shop(Path dir, String tag) {
        DesktopAppConfig a = TestClients.signedIn(dir.resolve("a"), "Kassa A", stub.baseUrl());
        a.getCategoryService().create("Werkzeug " + tag, null);
        TestClients.sync(a);
        CategoryLocal cat = a.getCategoryService().findByName("Werkzeug " + tag);
        CustomerLocal customer = a.getCustomerService().createCustomer(
                "Anna", "Berger " + tag, tag + "@example.at", null, "ACTIVE", null, null, null, null);
        ProductService products = a.getProductService();
        ProductLocal product = products.create("Bohrer " + tag, null, cat.getServerId(), cat.getName(), "ACTIVE", false, null);
        // Five in stock, and each rental made below takes two, so two rentals fit even without a
        // return.
        products.seedInitialStock(product, 5);
        TestClients.sync(a);
        DesktopAppConfig b = TestClients.signedIn(dir.resolve("b"), "Kassa B", stub.baseUrl());
        // This first Shop carries rentalId 0 only because newRental needs a Shop for product and
        // customer. The product's server id is read from a copy fetched after the sync, and the
        // record is then rebuilt with the real rental id.
        Shop s = new Shop(a, b, products.findById(product.getLocalId()).getServerId(), 0, cat, customer);
        return new Shop(a, b, s.productId(), newRental(s), cat, customer);
    }

    /** An active rental made on A and known to both devices. */
    private static long newRental(Shop s) {
        RentalService rentals = s.a().getRentalService();
        RentalLocal rental = rentals.getOrCreateOpenDraft();
        // Rents two units of the product, found on A by server id and passed by A's local id.
        rentals.addLine(rental, s.product(s.a()).getLocalId(), null, 2);
        rentals.assignCustomer(rental, s.customer().getLocalId());
        // Finalizes a copy re-read by local id rather than the draft object that addLine and
        // assignCustomer were given.
        rentals.finalizeRental(rentals.findByLocalId(rental.getLocalId()));
        // A pushes the rental and B then pulls it. The server id returned below is read from A's
        // row after that push.
        TestClients.sync(s.a());
        TestClients.sync(s.b());
        return rentals.findByLocalId(rental.getLocalId()).getServerId();
    }

    /** A returns the rental, then B cancels it without having pulled: B's sync raises the conflict. */
    private static ConflictAware cancelAgainstReturn(Shop s, long rentalId) {
        // A returns every line and pushes first. B still holds the active version when it cancels,
        // since it does not sync in between.
        s.a().getRentalService().returnEntireRental(s.rental(s.a(), rentalId).getLocalId(), null, null);
        TestClients.sync(s.a());
        s.b().getRentalService().cancelRental(s.rental(s.b(), rentalId));
        TestClients.sync(s.b());
        List<ConflictAware> found = s.b().getConflictService().findAllConflicts();
        // Exactly one conflict, of kind RENTAL, is expected. That object is handed to the caller
        // to resolve.
        assertEquals(1, found.size());
        assertEquals(EntityKind.RENTAL, found.getFirst().getEntityKind());
        return found.getFirst();
    }

    private static void rename(Shop s, DesktopAppConfig app, String name) {
        CategoryLocal cat = s.category();
        // Passes category, status and the other arguments unchanged from creation, so only the
        // name differs between the devices' edits.
        app.getProductService().update(s.product(app), name, null, cat.getServerId(), cat.getName(), "ACTIVE", false, null);
    }

    private static CustomerLocal renameCustomer(Shop s, DesktopAppConfig app, String lastName) {
        // Finds the device's row by the client ref taken from A's customer object, so the same
        // call works on both devices.
        CustomerLocal c = app.getCustomerRepo().findByClientRef(s.customer().getClientRef());
        // Returns the updated customer. The first test keeps B's result to match the conflict by
        // local id.
        return app.getCustomerService().updateCustomer(c, "Anna", lastName, c.getEmail(), null, "ACTIVE", null, null, null, null);
    }

    /** The Produkte list, shown in a window through the program's router (needs a display: run under Xvfb). */
    private static StackPane openProductList(DesktopAppConfig app) throws Exception {
        TestFx.start();
        return onFx(() -> {
            StackPane host = new StackPane();
            Stage stage = new Stage();
            stage.setScene(new Scene(host));
            stage.show();
            // The router is built with the factory, and the factory receives the router afterwards
            // so the views it builds can navigate.
            ViewFactory factory = new ViewFactory(app, new SyncAutoTrigger(app.getSyncCoordinator()));
            AppRouter router = new AppRouter(host, factory);
            factory.setRouter(router);
            router.go(Route.PRODUCTS);
            host.applyCss(); // the list's page is on screen before any conflict change
            return host;
        });
    }

    /** Waits for the list's pending reloads, then reads the name in the product's row. */
    private static List<String> shownName(StackPane productList, ProductLocal product) throws Exception {
        // Returns every matching name: an empty list means the row is missing, and more than one
        // entry means a duplicate row.
        return onFx(() -> ((TableView<?>) productList.lookup("#productTable")).getItems().stream()
                .map(ProductOverviewRow.class::cast).filter(row -> row.getLocalId().equals(product.getLocalId()))
                .map(ProductOverviewRow::getName).toList());
    }

    @Test
    void secondDeviceSeesProductCustomerAndRentalConflictsAndTakingTheServerVersionClearsThem(@TempDir Path dir) throws Exception {
        Shop s = shop(dir, "job");
        DesktopAppConfig a = s.a();
        DesktopAppConfig b = s.b();

        // A changes all three records and pushes them, so B's copies now hold older versions.
        rename(s, a, "Bohrer A");
        renameCustomer(s, a, "Berger A");
        a.getRentalService().returnEntireRental(s.rental(a).getLocalId(), null, null);
        TestClients.sync(a);

        // B edits the same three records without pulling, so each becomes a pending push.
        rename(s, b, "Bohrer B");
        CustomerLocal stale = renameCustomer(s, b, "Berger B");
        b.getRentalService().returnEntireRental(s.rental(b).getLocalId(), null, null);
        // Opens the list before the sync so the test can see it react to the conflict change.
        StackPane productList = openProductList(b);
        AtomicInteger events = new AtomicInteger();
        // Counts conflict-change events in the way the shell's badge listener receives them.
        ConflictEventBus.Listener badge = events::incrementAndGet;
        ConflictEventBus.register(badge);
        try {
            TestClients.sync(b);
            assertTrue(events.get() > 0, "the shell's badge listener is told");
            // The row shows A's name from the server, not B's unsynced "Bohrer B".
            assertEquals(List.of("Bohrer A"), shownName(productList, s.product(b)), "the list reloads while shown");

            ConflictService conflicts = b.getConflictService();
            List<ConflictAware> found = conflicts.findAllConflicts();
            // One conflict per record (product, customer and rental), each a version mismatch.
            assertEquals(3, conflicts.countConflicts());
            assertEquals(List.of(stale.getLocalId()), b.getCustomerService().findConflicts().stream().map(ConflictAware::getLocalId).toList());
            // sorted() orders enum values by declaration, so this also pins EntityKind's order as
            // PRODUCT, CUSTOMER, RENTAL.
            assertEquals(List.of(EntityKind.PRODUCT, EntityKind.CUSTOMER, EntityKind.RENTAL),
                    found.stream().map(ConflictAware::getEntityKind).sorted().toList());
            found.forEach(c -> assertEquals(ConflictType.VERSION_MISMATCH, c.getConflictType()));

            // a further pull must not clear the conflicts behind the user's back
            rename(s, a, "Bohrer A2");
            TestClients.sync(a);
            TestClients.sync(b);
            assertEquals(3, conflicts.countConflicts());
            assertEquals(List.of("Bohrer A2"), shownName(productList, s.product(b)), "and still reloads after that");

            ConflictResolutionService resolution = b.getResolutionService();
            // Resets the counter so the check after the loop sees only events fired by the
            // resolutions, not by the sync.
            events.set(0);
            // Resolves the conflict objects that were read before the second pull. Discarding
            // takes the server's version.
            for (ConflictAware c : found) {
                assertTrue(resolution.supports(c) && c.canDiscardLocal(), c.getEntityKind() + " offers 'Server übernehmen'");
                resolution.discard(c);
            }
            assertEquals(0, conflicts.countConflicts());
            assertTrue(events.get() > 0);
        } finally {
            // The bus is used through static methods, so without unregistering the counter would
            // keep receiving events later in the run.
            ConflictEventBus.unregister(badge);
            onFx(() -> { // leave the list, as the router does
                productList.getChildren().clear();
                productList.getScene().getWindow().hide();
                return null;
            });
        }

        // B syncs first and A after it, so A also pulls anything B sends after discarding.
        TestClients.sync(b);
        TestClients.sync(a);
        assertEquals(0, b.getConflictService().countConflicts(), "the next sync is clean");
        assertEquals(0, a.getConflictService().countConflicts());
        ProductLocal pa = s.product(a);
        ProductLocal pb = s.product(b);
        assertEquals("Bohrer A2", pb.getName());
        assertEquals("Berger A", b.getCustomerService().findByLocalId(stale.getLocalId()).getLastName());
        // Equal versions and a cleared dirty flag show that B took the server's state instead of
        // pushing its own.
        assertEquals(pa.getVersion(), pb.getVersion());
        assertFalse(pb.isDirty());
        assertEquals("RETURNED", s.rental(a).getStatus());
        assertEquals("RETURNED", s.rental(b).getStatus());
        // After the return, both devices report the same availability.
        assertEquals(a.getProductService().getAvailable(pa), b.getProductService().getAvailable(pb));
    }

    @Test
    void aCancelThatLostToAReturnIsUndoneByTakingTheServerVersionAndResentByRetryLater(@TempDir Path dir) {
        Shop s = shop(dir, "cancel");
        DesktopAppConfig a = s.a();
        DesktopAppConfig b = s.b();
        ConflictResolutionService resolution = b.getResolutionService();

        // take the server's version: B drops its cancel and shows the return made on A
        resolution.discard(cancelAgainstReturn(s, s.rentalId()));
        // This sync brings A's return into B's row after the discard.
        TestClients.sync(b);
        RentalLocal dropped = s.rental(b);
        // Not deleted: the discarded cancel leaves the row in place with A's RETURNED status.
        assertFalse(dropped.isDeleted());
        assertEquals("RETURNED", dropped.getStatus());
        assertEquals(0, b.getConflictService().countConflicts());

        // retry later: B's cancel goes to the server again and wins there and on A
        long second = newRental(s);
        resolution.retryLater(cancelAgainstReturn(s, second));
        TestClients.sync(b);
        TestClients.sync(a);
        assertEquals(0, b.getConflictService().countConflicts());
        // The rental is CANCELLED on both devices, although A had returned it before B's cancel
        // reached the server.
        assertEquals("CANCELLED", s.rental(b, second).getStatus());
        assertEquals("CANCELLED", s.rental(a, second).getStatus());
    }
}
