/*
 * Exercises the customer and category jobs end to end through the services a DesktopAppConfig
 * hands out, against one stub server shared by the whole class. Tests that never sync use
 * TestClients.client and check only the local store. Tests that sync use TestClients.signedIn,
 * giving each device its own subfolder, then compare what a second device pulls. Two tests drive
 * the asynchronous mutation sync instead: they wait on the SyncCoordinator's cycle listener, and
 * one of them stops and restarts its own StubServer.
 */
package at.ralrimex.core.services;

import at.ralrimex.core.config.DesktopAppConfig;
import at.ralrimex.core.models.CategoryLocal;
import at.ralrimex.core.models.CustomerLocal;
import at.ralrimex.core.sync.util.SyncCoordinator.SyncCycleResult;
import at.ralrimex.stubs.StubServer;
import at.ralrimex.testsupport.TestClients;
import at.ralrimex.testsupport.TestStub;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Customers (Kunden) and categories (Kategorien): the jobs through the services as DesktopAppConfig joins them, synced through the stub. */
class CustomerCategoryJobsTest {

    /**
     * Static and registered once, so every test shares the stub's server state and a sync can pull
     * records other tests saved; checks on a second device therefore look records up by server id
     * or name rather than counting them.
     */
    @RegisterExtension
    static final TestStub stub = new TestStub();

    // =========================
    // Kunden
    // =========================

    @Test
    void customersAreSavedSearchedEditedAndDeleted(@TempDir Path dir) {
        // Only local saves are checked here, so no sync is run.
        CustomerService customers = TestClients.client(dir, "Kassa Kunden", stub.baseUrl()).getCustomerService();
        // The edit check below reads positions two, five and seven back as last name, status and
        // city, which shows how the positional arguments line up.
        CustomerLocal anna = customers.createCustomer(
                "Anna", "Berger", "anna@example.at", "0664 1", "ACTIVE", "Hauptstr. 1", "Wien", "1010", null);
        CustomerLocal max = customers.createCustomer(
                "Max", "Huber", "max@example.at", null, "BLOCKED", null, "Graz", "8010", null);

        // A first name of a single space is refused, and the German message is compared exactly,
        // so any change to that text breaks this test.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> customers.createCustomer(" ", "Leer", null, null, "ACTIVE", null, null, null, null));
        assertEquals("Vorname darf nicht leer sein.", refused.getMessage());
        // The refused call added nothing: the list still holds just the two customers, Berger
        // before Huber.
        assertEquals(List.of("Berger", "Huber"), lastNames(customers.listCustomers()));

        // The search matches part of a field regardless of case: "hub" finds Huber by last name,
        // and "ANNA@" finds Anna by her email.
        assertEquals(List.of("Huber"), lastNames(customers.searchCustomers("hub", 50)));
        assertEquals(List.of("Berger"), lastNames(customers.searchCustomers("ANNA@", 50)));

        // The customer is loaded fresh before updating, and then read back again by local id, so
        // the assertions see what was stored, not the object passed in.
        customers.updateCustomer(customers.findByLocalId(anna.getLocalId()),
                "Anna", "Berger-Moser", "anna@example.at", "0664 2", "INACTIVE", "Hauptstr. 1", "Linz", "4020", "neu");
        CustomerLocal edited = customers.findByLocalId(anna.getLocalId());
        assertEquals("Berger-Moser", edited.getLastName());
        assertEquals("INACTIVE", edited.getStatus());
        assertEquals("Linz", edited.getCity());

        // Once Max is deleted, both listCustomers and countLocal leave him out.
        customers.deleteCustomer(customers.findByLocalId(max.getLocalId()));
        assertEquals(List.of("Berger-Moser"), lastNames(customers.listCustomers()));
        assertEquals(1, customers.countLocal());
    }

    @Test
    void customersSyncToTheServerAndToASecondDevice(@TempDir Path dir) throws Exception {
        // Each device gets its own subfolder and name, so A and B keep separate local stores and
        // only meet through the stub.
        DesktopAppConfig a = TestClients.signedIn(dir.resolve("a"), "Kassa A", stub.baseUrl());
        CustomerLocal anna = a.getCustomerService().createCustomer(
                "Anna", "Sync", "anna.sync@example.at", null, "ACTIVE", null, "Wien", null, null);
        CustomerLocal otto = a.getCustomerService().createCustomer(
                "Otto", "Sync", null, null, "ACTIVE", null, null, null, null);
        // After A's sync, both customers carry a server id and Anna is no longer dirty.
        TestClients.sync(a);

        CustomerLocal annaA = a.getCustomerService().findByLocalId(anna.getLocalId());
        assertNotNull(annaA.getServerId());
        assertFalse(annaA.isDirty());
        assertNotNull(a.getCustomerService().findByLocalId(otto.getLocalId()).getServerId());

        DesktopAppConfig b = TestClients.signedIn(dir.resolve("b"), "Kassa B", stub.baseUrl());
        TestClients.sync(b);
        // B has none of A's local ids, so the pulled customer is found by the server id A
        // received.
        CustomerLocal annaB = b.getCustomerService().findByServerId(annaA.getServerId());
        assertEquals("anna.sync@example.at", annaB.getEmail());
        assertFalse(annaB.isDirty());

        // B edits the pulled customer, A deletes the other one; each sees the other's change
        b.getCustomerService().updateCustomer(annaB,
                "Anna", "Sync", "anna.neu@example.at", null, "ACTIVE", null, "Wien", null, null);
        // B pushes its edit first; A's next sync both pushes the delete and pulls B's edit, since
        // A does not sync again; B's last sync pulls the delete.
        TestClients.sync(b);
        a.getCustomerService().deleteCustomer(a.getCustomerService().findByLocalId(otto.getLocalId()));
        TestClients.sync(a);
        TestClients.sync(b);

        assertEquals("anna.neu@example.at", a.getCustomerService().findByLocalId(anna.getLocalId()).getEmail());
        assertTrue(b.getCustomerService().listCustomers().stream().noneMatch(c -> "Otto".equals(c.getFirstName())));
        // B's own edit, once pushed, leaves the record clean.
        assertFalse(b.getCustomerService().findByServerId(annaA.getServerId()).isDirty());
    }

    @Test
    void aSavedCustomerIsPushedByTheNextMutationSync(@TempDir Path dir) throws Exception {
        DesktopAppConfig a = TestClients.signedIn(dir, "Kassa Auto", stub.baseUrl());
        CustomerLocal eva = a.getCustomerService().createCustomer(
                "Eva", "Auto", null, null, "ACTIVE", null, null, null, null);

        // The listener completes the future when a cycle ends, so get blocks until then or fails
        // after 30 seconds.
        CompletableFuture<SyncCycleResult> done = new CompletableFuture<>();
        a.getSyncCoordinator().setSyncCycleListener(done::complete);
        a.getSyncCoordinator().syncMutationsAsync(); // what the UI's requestSync() and the 30 s tick call
        done.get(30, TimeUnit.SECONDS);

        assertNotNull(a.getCustomerService().findByLocalId(eva.getLocalId()).getServerId());
    }

    @Test
    void aCustomerSavedWhileTheServerIsDownIsPushedOnceItIsBack(@TempDir Path dir) throws Exception {
        // The port actually used is kept, so the server can later be restarted at the same base
        // URL the client signed in with.
        StubServer server = StubServer.start(0);
        int port = server.port();
        DesktopAppConfig a = TestClients.signedIn(dir, "Kassa Offline", server.baseUrl());
        // Stopped after sign-in, so the customer below is created while the server is down.
        server.stop();
        CustomerLocal eva = a.getCustomerService().createCustomer(
                "Eva", "Offline", null, null, "ACTIVE", null, null, null, null);

        assertFalse(mutationSync(a).reachable());
        Thread.sleep(2_100); // the next tick comes later than the debounce interval
        // The restart sits before a try/finally, so the server is stopped even when an assertion
        // fails.
        server = StubServer.start(port);
        try {
            assertTrue(mutationSync(a).success());
            assertNotNull(a.getCustomerService().findByLocalId(eva.getLocalId()).getServerId());
        } finally {
            server.stop();
        }
    }

    /** One mutation sync as requestSync() and the 30 s tick start it, and its result. */
    private static SyncCycleResult mutationSync(DesktopAppConfig app) throws Exception {
        // A new future is registered as listener before the sync starts, so a cycle that ends
        // quickly still completes it; the method returns the cycle's SyncCycleResult or throws
        // after 30 seconds.
        CompletableFuture<SyncCycleResult> done = new CompletableFuture<>();
        app.getSyncCoordinator().setSyncCycleListener(done::complete);
        app.getSyncCoordinator().syncMutationsAsync();
        return done.get(30, TimeUnit.SECONDS);
    }

    @Test
    void aCustomerDeletedBeforeItsFirstSyncIsDroppedInsteadOfSent(@TempDir Path dir) {
        // Created and deleted with no sync in between; afterwards the local row is gone altogether
        // rather than kept as a deleted row.
        DesktopAppConfig a = TestClients.signedIn(dir, "Kassa A", stub.baseUrl());
        CustomerLocal draft = a.getCustomerService().createCustomer(
                "Lena", "Entwurf", null, null, "ACTIVE", null, null, null, null);
        a.getCustomerService().deleteCustomer(draft);
        TestClients.sync(a);

        assertNull(a.getCustomerService().findByLocalId(draft.getLocalId()));
    }

    // =========================
    // Kategorien
    // =========================

    @Test
    void categoriesAreSavedAndRenamed(@TempDir Path dir) {
        CategoryService categories = TestClients.client(dir, "Kassa Kategorien", stub.baseUrl()).getCategoryService();
        CategoryLocal ski = categories.create("Ski", null);
        categories.create("Boards", null);

        // A whitespace-only name is refused; the sorted names put Boards before Ski even though
        // Ski was created first.
        assertThrows(IllegalArgumentException.class, () -> categories.create("  ", null));
        assertEquals(List.of("Boards", "Ski"), categories.findAllNamesSorted());

        // A rename reorders the sorted names and marks the category dirty for the next sync.
        categories.rename(categories.findByLocalId(ski.getLocalId()), "Alpinski");
        assertEquals(List.of("Alpinski", "Boards"), categories.findAllNamesSorted());
        assertTrue(categories.findByLocalId(ski.getLocalId()).isDirty());
    }

    @Test
    void categoriesSyncAndAPulledCategoryCanBeRenamed(@TempDir Path dir) {
        DesktopAppConfig a = TestClients.signedIn(dir.resolve("a"), "Kassa A", stub.baseUrl());
        CategoryLocal helme = a.getCategoryService().create("Helme", null);
        a.getCategoryService().create("Stöcke", null);
        assertTrue(a.getCategoryService().findAllServerBackedSorted().isEmpty()); // not offered before the sync
        TestClients.sync(a);

        // After the sync, Helme has a server id and both new categories appear among the
        // server-backed ones; containsAll is used because the pull can also bring categories that
        // other tests saved on the shared stub.
        Long helmeId = a.getCategoryService().findByLocalId(helme.getLocalId()).getServerId();
        assertNotNull(helmeId);
        assertTrue(names(a.getCategoryService().findAllServerBackedSorted()).containsAll(List.of("Helme", "Stöcke")));

        DesktopAppConfig b = TestClients.signedIn(dir.resolve("b"), "Kassa B", stub.baseUrl());
        TestClients.sync(b);
        CategoryLocal pulled = b.getCategoryService().findByServerId(helmeId);
        assertEquals("Helme", pulled.getName());

        // B renames a pulled category; after B's sync it is clean, and A's next sync carries the
        // new name onto A's own local row.
        b.getCategoryService().rename(pulled, "Skihelme");
        TestClients.sync(b);
        assertFalse(b.getCategoryService().findByServerId(helmeId).isDirty());

        TestClients.sync(a);
        assertEquals("Skihelme", a.getCategoryService().findByLocalId(helme.getLocalId()).getName());
    }

    /**
     * Both helpers keep list order, so equality checks on their results also check ordering.
     */
    private static List<String> lastNames(List<CustomerLocal> list) {
        return list.stream().map(CustomerLocal::getLastName).toList();
    }

    private static List<String> names(List<CategoryLocal> list) {
        return list.stream().map(CategoryLocal::getName).toList();
    }
}
