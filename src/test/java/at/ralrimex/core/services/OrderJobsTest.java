/*
 * Exercises the order jobs against one signed-in client that @BeforeAll builds once for the whole
 * class. That setup creates a category, a pooled product with 20 in stock, a serialized product
 * with three units and a customer, and syncs so each has a server id. Each test posts a fresh
 * order over HTTP as another device, syncs to pull it, and drives OrderService through its status
 * steps. It then syncs again and compares the local order with the stub's copy, read back through
 * the same endpoint. Because the client, store and stub are shared, each test works only on its
 * own order, found by client ref, and the tests that assign a unit each use a different one.
 */
package at.ralrimex.core.services;

import at.ralrimex.core.config.DesktopAppConfig;
import at.ralrimex.core.models.CategoryLocal;
import at.ralrimex.core.models.CustomerLocal;
import at.ralrimex.core.models.OrderLineLocal;
import at.ralrimex.core.models.OrderLocal;
import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.models.RentalLocal;
import at.ralrimex.core.models.ui.OrderOverviewRow;
import at.ralrimex.core.util.JsonMapper;
import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.inventory.enums.ProductUnitCondition;
import at.ralrimex.domain.inventory.enums.ProductUnitStatus;
import at.ralrimex.domain.sync.kernel.SyncOperation;
import at.ralrimex.domain.sync.payload.orders.OrderLineSyncMutation;
import at.ralrimex.domain.sync.payload.orders.OrderSyncData;
import at.ralrimex.domain.sync.payload.orders.OrderSyncMutation;
import at.ralrimex.domain.sync.payload.orders.OrderSyncRequest;
import at.ralrimex.domain.sync.payload.orders.OrderSyncResponse;
import at.ralrimex.testsupport.TestClients;
import at.ralrimex.testsupport.TestStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The order jobs through OrderService as DesktopAppConfig joins it, against the stub server: orders are posted
 * to the stub as another client would, pulled by a sync, worked on, and every change is synced back.
 */
class OrderJobsTest {

    /**
     * These properties are saved before the client is built and restored in stop(), so values set
     * during this class do not outlast it.
     */
    private static final List<String> PROPS = List.of(
            "user.home", "ralrimex.localDb", "ralrimex.baseUrl", "ralrimex.locationId", "ralrimex.deviceName");
    /**
     * Holds each key's prior value, or null when it was unset; null tells stop() to clear the
     * property rather than set it.
     */
    private static final Map<String, String> saved = new HashMap<>();

    @RegisterExtension
    static final TestStub stub = new TestStub();
    /**
     * Static, so the one directory lives as long as the class-wide client.
     */
    @TempDir
    static Path tmp;
    private static DesktopAppConfig app;
    private static OrderService orders;
    private static ProductLocal pooled;
    private static ProductLocal serialized;
    /**
     * The three serialized units; indexes 0, 1 and 2 go to the prepare, ready and convert tests
     * respectively.
     */
    private static List<ProductUnitLocal> units;
    private static CustomerLocal customer;

    @BeforeAll
    static void shopWithProductsAndCustomer() throws Exception {
        // Saved before signedIn runs, so the values restored afterwards are the ones from before
        // this class.
        PROPS.forEach(k -> saved.put(k, System.getProperty(k)));
        app = TestClients.signedIn(tmp, "Order Desk", stub.baseUrl());
        orders = app.getOrderService();

        // Synced first, because products are created with the category's server id, and
        // ProductJobsTest shows create refusing a missing one.
        CategoryLocal category = app.getCategoryService().create("Events", null);
        TestClients.sync(app);
        category = app.getCategoryService().findByLocalId(category.getLocalId());

        ProductService products = app.getProductService();
        pooled = products.create("Stuhl", null, category.getServerId(), category.getName(), "ACTIVE", false, null);
        // Each posted order asks for 2 of these, so 20 covers several orders.
        products.seedInitialStock(pooled, 20);
        serialized = products.create("Beamer", null, category.getServerId(), category.getName(), "ACTIVE", true, null);
        for (String serial : List.of("BM-1", "BM-2", "BM-3")) {
            products.addUnit(ProductUnitLocal.newLocal(serialized.getLocalId(), serial, null,
                    ProductUnitCondition.GOOD, ProductUnitStatus.AVAILABLE, null), serialized);
        }
        customer = app.getCustomerService().createCustomer("Anna", "Berger", "anna@example.org",
                null, "ACTIVE", null, null, null, null);
        // This sync pushes the products, units and customer; they are then reloaded and checked
        // for server ids, because postOrder refers to the customer and products by server id.
        TestClients.sync(app);

        pooled = products.findById(pooled.getLocalId());
        serialized = products.findById(serialized.getLocalId());
        units = products.findUnitsByProduct(serialized);
        customer = app.getCustomerService().findByLocalId(customer.getLocalId());
        assertNotNull(pooled.getServerId());
        assertNotNull(customer.getServerId());
        assertTrue(units.stream().allMatch(u -> u.getServerId() != null));
    }

    @AfterAll
    static void stop() {
        // The shared client is reset before the properties are put back.
        DesktopAppConfig.reset();
        saved.forEach((k, v) -> { if (v == null) System.clearProperty(k); else System.setProperty(k, v); });
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    void postedOrderIsPulledIntoTheOverview() throws Exception {
        // The posted order has two lines; after the pull, its row shows OPEN, the customer's
        // display name and 2 lines, and the local order keeps the posted client ref.
        ClientEntityRef ref = postOrder("Webshop order 1001");
        TestClients.sync(app);

        // The row is picked by title, since the overview also lists orders from the other tests.
        OrderOverviewRow row = orders.loadOverviewRows().stream()
                .filter(r -> "Webshop order 1001".equals(r.title())).findFirst().orElseThrow();
        assertEquals("OPEN", row.status());
        assertEquals(customer.getDisplayName(), row.customer());
        assertEquals(2, row.totalLines());
        assertEquals(2, orders.findLines(row.localId()).size());
        assertEquals(ref, orders.findByLocalId(row.localId()).getClientRef());
    }

    @Test
    void preparingAllLinesMakesTheOrderReadyOnTheServer() throws Exception {
        OrderLocal order = pulledOrder(postOrder("Prepare"));
        OrderLineLocal pooledLine = line(order, pooled);
        OrderLineLocal serialLine = line(order, serialized);

        // Both lines are prepared in full, pooled with 2 of 2 and serialized with unit 0;
        // unpreparing the serialized line drops the order back to IN_PREPARATION, and
        // prepareSerializedLine re-prepares it without passing a unit.
        orders.preparePooledQuantity(order.getLocalIdValue(), pooledLine.getLocalId(), 2);
        orders.assignSerializedUnitAndPrepare(order.getLocalIdValue(), serialLine.getLocalId(), units.get(0).getLocalId());
        orders.unprepareSerializedLine(order.getLocalIdValue(), serialLine.getLocalId());
        assertEquals("IN_PREPARATION", orders.findByLocalId(order.getLocalIdValue()).getStatus());
        orders.prepareSerializedLine(order.getLocalIdValue(), serialLine.getLocalId());
        TestClients.sync(app);

        assertEquals("READY_FOR_PICKUP", orders.findByLocalId(order.getLocalIdValue()).getStatus());
        OrderSyncData remote = remote(order.getClientRef());
        assertEquals("READY_FOR_PICKUP", remote.status());
        // The remote serialized line, found by the product's server id, still carries unit 0's
        // server id, so the unit stayed assigned through the unprepare.
        assertEquals(units.get(0).getServerId(), remote.lines().stream()
                .filter(l -> serialized.getServerId().equals(l.productId())).findFirst().orElseThrow().productUnitId());
        assertTrue(orders.findLines(order.getLocalIdValue()).stream().noneMatch(OrderLineLocal::isDirty));
    }

    @Test
    void readyReopenAndReadyAgainReachTheServer() throws Exception {
        // This test uses unit 1, keeping it apart from the other tests' units.
        OrderLocal order = preparedOrder("Ready", units.get(1));
        Long id = order.getLocalIdValue();

        orders.markReadyForPickup(id);
        TestClients.sync(app);
        // After reopening and syncing, the local status reads READY_FOR_PICKUP again, as asserted
        // below, before the order is marked ready once more.
        orders.reopenOrder(id);
        TestClients.sync(app);
        assertEquals("READY_FOR_PICKUP", orders.findByLocalId(id).getStatus());
        orders.markReadyForPickup(id);
        TestClients.sync(app);

        // The final state is clean, with no conflict type, and the stub agrees on
        // READY_FOR_PICKUP.
        OrderLocal local = orders.findByLocalId(id);
        assertEquals("READY_FOR_PICKUP", local.getStatus());
        assertFalse(local.isDirty());
        assertNull(local.getConflictType());
        assertEquals("READY_FOR_PICKUP", remote(order.getClientRef()).status());
    }

    @Test
    void cancelledOrderLeavesTheOverviewAndIsCancelledOnTheServer() throws Exception {
        OrderLocal order = pulledOrder(postOrder("Cancel"));

        // A cancelled order drops out of the overview but can still be found by local id, and
        // after the sync it is clean and CANCELLED on the stub.
        orders.cancelOrder(order.getLocalIdValue());
        TestClients.sync(app);

        assertTrue(orders.loadOverviewRows().stream().noneMatch(r -> r.localId().equals(order.getLocalIdValue())));
        assertEquals("CANCELLED", remote(order.getClientRef()).status());
        assertFalse(orders.findByLocalId(order.getLocalIdValue()).isDirty());
    }

    @Test
    void convertedOrderBecomesARentalOnBothSides() throws Exception {
        OrderLocal order = preparedOrder("Convert", units.get(2));

        // convertToRental returns the new rental's local id. After the sync, the rental has a
        // server id and the same customer, its two lines match the order's two lines, and unit 2
        // is CHECKED_OUT.
        Long rentalId = orders.convertToRental(order.getLocalIdValue());
        TestClients.sync(app);

        assertEquals("CONVERTED", orders.findByLocalId(order.getLocalIdValue()).getStatus());
        assertEquals("CONVERTED", remote(order.getClientRef()).status());
        RentalLocal rental = app.getRentalRepo().findByLocalId(rentalId);
        assertNotNull(rental.getServerId());
        assertEquals(customer.getLocalId(), rental.getCustomerLocalId());
        assertEquals(2, app.getRentalLineRepo().findByRentalLocalId(rentalId).size());
        assertEquals(ProductUnitStatus.CHECKED_OUT, app.getProductService().findUnitbyId(units.get(2).getLocalId()).getStatus());
    }

    @Test
    void stepsOutOfTurnAreRefusedAndChangeNothing() throws Exception {
        // Each refusal is checked by a phrase in the innermost exception's message.
        OrderLocal order = pulledOrder(postOrder("Refused"));
        Long id = order.getLocalIdValue();

        // The order cannot be marked ready while its lines are unprepared, and cannot be converted
        // before it is READY_FOR_PICKUP.
        assertRefused("not all lines are fully prepared", () -> orders.markReadyForPickup(id));
        assertRefused("READY_FOR_PICKUP before conversion", () -> orders.convertToRental(id));
        // cancel is called on the loaded line object directly, not through OrderService, and that
        // line then refuses a quantity change.
        OrderLineLocal cancelled = line(order, pooled);
        cancelled.cancel();
        assertRefused("CANCELLED", () -> cancelled.updateRequiredQuantity(3));
        assertEquals("CANCELLED", cancelled.getStatus());
        // Once 1 of the pooled line is prepared, cancelling the order is refused until it is
        // unprepared; the order stays IN_PREPARATION and is not deleted.
        orders.preparePooledQuantity(id, line(order, pooled).getLocalId(), 1);
        assertRefused("unprepare first", () -> orders.cancelOrder(id));

        OrderLocal after = orders.findByLocalId(id);
        assertEquals("IN_PREPARATION", after.getStatus());
        assertFalse(after.isDeleted());
    }

    // ------------------------------------------------------------------ helpers

    private static void assertRefused(String reason, Executable step) {
        // The refusal may arrive wrapped, so the cause chain is walked to its root; the root
        // message is also used as the failure text.
        Throwable t = assertThrows(RuntimeException.class, step);
        while (t.getCause() != null) {
            t = t.getCause();
        }
        assertTrue(t.getMessage().contains(reason), t.getMessage());
    }

    /** A pulled order with every line prepared (the serialized one with {@code unit}), synced back. */
    private static OrderLocal preparedOrder(String title, ProductUnitLocal unit) throws Exception {
        // Each prepare step is followed by its own sync, so the order returned has every line
        // prepared both locally and on the stub.
        OrderLocal order = pulledOrder(postOrder(title));
        orders.preparePooledQuantity(order.getLocalIdValue(), line(order, pooled).getLocalId(), 2);
        TestClients.sync(app);
        orders.assignSerializedUnitAndPrepare(order.getLocalIdValue(), line(order, serialized).getLocalId(), unit.getLocalId());
        TestClients.sync(app);
        return orders.findByLocalId(order.getLocalIdValue());
    }

    /** Posts an order with a pooled line (2) and a serialized line (1) to the stub as another client (device 999). */
    private static ClientEntityRef postOrder(String title) throws Exception {
        // A random ref per call keeps every posted order distinct, so tests never pick up one
        // another's orders.
        ClientEntityRef ref = ClientEntityRef.random();
        OrderSyncMutation order = new OrderSyncMutation(ref, null, SyncOperation.CREATE, customer.getServerId(), 1L,
                title, "WEB-" + title, OffsetDateTime.parse("2026-12-12T09:00:00+01:00"), null, null, null, null,
                List.of(postLine(ref, pooled, 2), postLine(ref, serialized, 1)), null, null);
        OrderSyncResponse response = send(new OrderSyncRequest(null, List.of(order), List.of()));
        // The stub must accept the order without conflicts; otherwise the failure lists them.
        assertTrue(response.safeConflicts().isEmpty(), () -> "stub refused the order: " + response.safeConflicts());
        return ref;
    }

    /**
     * Each line gets its own random ref and points at its order's ref, naming the product by
     * server id.
     */
    private static OrderLineSyncMutation postLine(ClientEntityRef orderRef, ProductLocal product, int quantity) {
        return new OrderLineSyncMutation(ClientEntityRef.random(), null, null, orderRef, SyncOperation.CREATE, null,
                product.getServerId(), null, quantity, null, null, null, null, null);
    }

    /** The stub's current state of an order, read as another client would. */
    private static OrderSyncData remote(ClientEntityRef ref) throws Exception {
        // A request with empty lists carries no mutations, so the response just returns the stub's
        // orders; the one with this ref is picked, and a missing one throws.
        return send(new OrderSyncRequest(null, List.of(), List.of())).safeOrders().stream()
                .filter(o -> ref.equals(o.clientRef())).findFirst().orElseThrow();
    }

    private static OrderSyncResponse send(OrderSyncRequest body) throws Exception {
        // The device header names device 999, so the stub treats this call as coming from a device
        // other than the test client.
        HttpRequest request = HttpRequest.newBuilder(URI.create(stub.baseUrl() + "/api/sync/orders"))
                .header("Content-Type", "application/json")
                .header("X-RalriMex-Location", "1")
                .header("X-RalriMex-Device", "999")
                .POST(HttpRequest.BodyPublishers.ofString(JsonMapper.mapper().writeValueAsString(body)))
                .build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // Anything but 200 fails with the response body as the message, and the body is parsed
        // with the same JsonMapper that wrote the request.
        assertEquals(200, response.statusCode(), response.body());
        return JsonMapper.mapper().readValue(response.body(), OrderSyncResponse.class);
    }

    /**
     * Syncs first, then finds the order among the active local orders by client ref.
     */
    private static OrderLocal pulledOrder(ClientEntityRef ref) {
        TestClients.sync(app);
        return orders.findAllActive().stream().filter(o -> ref.equals(o.getClientRef())).findFirst().orElseThrow();
    }

    /**
     * Returns the order's first line for the product's local id; each posted order has one line
     * per product.
     */
    private static OrderLineLocal line(OrderLocal order, ProductLocal product) {
        return orders.findLines(order.getLocalIdValue()).stream()
                .filter(l -> product.getLocalId().equals(l.getProductLocalId())).findFirst().orElseThrow();
    }
}
