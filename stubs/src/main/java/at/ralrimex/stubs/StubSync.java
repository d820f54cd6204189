/*
 * Stub server: a small stand-in for the RalriMex+ back-end server, used to run and test the
 * desktop client. This class is its in-memory store and the logic behind POST /api/sync/*.
 * It uses the client's own wire DTOs (at.ralrimex.domain.sync.**), so the JSON shape matches.
 */
package at.ralrimex.stubs;

import at.ralrimex.domain.identity.ClientEntityRef;
import at.ralrimex.domain.identity.LocationId;
import at.ralrimex.domain.sync.kernel.ConflictType;
import at.ralrimex.domain.sync.kernel.SyncAck;
import at.ralrimex.domain.sync.kernel.SyncConflict;
import at.ralrimex.domain.sync.kernel.SyncOperation;
import at.ralrimex.domain.sync.payload.catalog.CategorySyncData;
import at.ralrimex.domain.sync.payload.catalog.CategorySyncMutation;
import at.ralrimex.domain.sync.payload.catalog.CategorySyncRequest;
import at.ralrimex.domain.sync.payload.catalog.CategorySyncResponse;
import at.ralrimex.domain.sync.payload.catalog.ProductSyncData;
import at.ralrimex.domain.sync.payload.catalog.ProductSyncMutation;
import at.ralrimex.domain.sync.payload.catalog.ProductSyncRequest;
import at.ralrimex.domain.sync.payload.catalog.ProductSyncResponse;
import at.ralrimex.domain.sync.payload.inventory.InventoryBalanceSyncData;
import at.ralrimex.domain.sync.payload.inventory.InventorySyncRequest;
import at.ralrimex.domain.sync.payload.inventory.InventorySyncResponse;
import at.ralrimex.domain.sync.payload.inventory.InventoryTxnSyncData;
import at.ralrimex.domain.sync.payload.inventory.InventoryTxnSyncMutation;
import at.ralrimex.domain.sync.payload.inventory.ProductUnitSyncData;
import at.ralrimex.domain.sync.payload.inventory.ProductUnitSyncMutation;
import at.ralrimex.domain.sync.payload.orders.OrderLineSyncData;
import at.ralrimex.domain.sync.payload.orders.OrderLineSyncMutation;
import at.ralrimex.domain.sync.payload.orders.OrderSyncData;
import at.ralrimex.domain.sync.payload.orders.OrderSyncMutation;
import at.ralrimex.domain.sync.payload.orders.OrderSyncRequest;
import at.ralrimex.domain.sync.payload.orders.OrderSyncResponse;
import at.ralrimex.domain.sync.payload.rentals.RentalLineSyncData;
import at.ralrimex.domain.sync.payload.rentals.RentalLineSyncMutation;
import at.ralrimex.domain.sync.payload.rentals.RentalSyncData;
import at.ralrimex.domain.sync.payload.rentals.RentalSyncMutation;
import at.ralrimex.domain.sync.payload.rentals.RentalSyncRequest;
import at.ralrimex.domain.sync.payload.rentals.RentalSyncResponse;
import at.ralrimex.domain.sync.payload.users.CustomerSyncData;
import at.ralrimex.domain.sync.payload.users.CustomerSyncMutation;
import at.ralrimex.domain.sync.payload.users.CustomerSyncRequest;
import at.ralrimex.domain.sync.payload.users.CustomerSyncResponse;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * One in-memory table per entity kind, keyed by the server ids handed out here. Every sync call
 * applies the mutations, answers acks and conflicts, and returns every row whose server-side
 * {@code updatedAt} is after the request's {@code lastSyncAt}. All calls are serialised (synchronized).
 */
final class StubSync {

    private static final OffsetDateTime EPOCH = OffsetDateTime.of(1970, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC);

    // ------------------------------------------------------------------ rows

    static class Row {
        long id;
        ClientEntityRef ref;          // the clientEntityRef of the CREATE that made the row
        int version;
        OffsetDateTime createdAt;
        OffsetDateTime updatedAt;
        boolean deleted;              // tombstone; deleted rows are left out of pulls (or shown via status)
    }

    static final class Category extends Row {
        String name;
        Long parentId;
    }

    static final class Customer extends Row {
        String firstName, lastName, email, phone, address, city, zip, note, status;
    }

    static final class Product extends Row {
        String name, description, categoryName, status, barcode;
        Long categoryId;
        boolean serialized;
    }

    static final class Unit extends Row {
        long productId, locationId;
        String serialNo, barcode, status, condition, notes;
    }

    static final class Rental extends Row {
        long locationId;
        Long customerId, createdBy;
        OffsetDateTime checkoutDate, dueDate, returnDate;
        String status, notes;
        final List<RentalLine> lines = new ArrayList<>();
    }

    static final class RentalLine extends Row {
        Long productId, productUnitId;
        int quantity, quantityReturned;
        String status;
        OffsetDateTime lineDueDate, returnedAt;
    }

    static final class Order extends Row {
        long locationId;
        Long customerId, createdBy, assignedDeviceId, assignedLocationId;
        String title, externalReference, status, notes;
        OffsetDateTime expectedPickupAt;
        final List<OrderLine> lines = new ArrayList<>();
    }

    static final class OrderLine extends Row {
        Long productId, productUnitId;
        int requiredQuantity, preparedQuantity;
        String status, notes;
    }

    static final class Txn extends Row {
        long locationId;
        Long productId, productUnitId, rentalId, createdBy;
        int delta;
        String reason;
    }

    static final class Balance {
        long productId, locationId;
        int total, available, version;
        OffsetDateTime updatedAt;
    }

    /** Rows of one kind by server id and by client ref. */
    static final class Table<T extends Row> {
        final Map<Long, T> byId = new LinkedHashMap<>();
        final Map<String, T> byRef = new HashMap<>();

        T get(Long id) {
            return id == null ? null : byId.get(id);
        }

        T live(Long id) {
            T row = get(id);
            return row == null || row.deleted ? null : row;
        }

        T byRef(ClientEntityRef ref) {
            return ref == null ? null : byRef.get(ref.value());
        }

        void add(T row) {
            byId.put(row.id, row);
            if (row.ref != null) {
                byRef.put(row.ref.value(), row);
            }
        }
    }

    private final Table<Category> categories = new Table<>();
    private final Table<Customer> customers = new Table<>();
    private final Table<Product> products = new Table<>();
    private final Table<Unit> units = new Table<>();
    private final Table<Rental> rentals = new Table<>();
    private final Table<RentalLine> rentalLines = new Table<>();
    private final Table<Order> orders = new Table<>();
    private final Table<OrderLine> orderLines = new Table<>();
    private final Table<Txn> txns = new Table<>();
    private final Map<String, Balance> balances = new LinkedHashMap<>();

    private long nextId = 1;
    private OffsetDateTime lastTick = EPOCH;

    /**
     * Server clock, the only source of updatedAt/createdAt/serverTime: strictly increasing, in UTC,
     * microsecond precision, never on a whole millisecond (so every value prints with six fraction
     * digits and the client's string-compared cursor orders correctly).
     */
    private OffsetDateTime tick() {
        OffsetDateTime t = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MICROS);
        if (!t.isAfter(lastTick)) {
            t = lastTick.plusNanos(1_000);
        }
        if (t.getNano() % 1_000_000 == 0) {
            t = t.plusNanos(1_000);
        }
        lastTick = t;
        return t;
    }

    private <T extends Row> T create(T row, ClientEntityRef ref, Table<T> table) {
        row.id = nextId++;
        row.ref = ref;
        row.version = 1;
        row.createdAt = row.updatedAt = tick();
        table.add(row);
        return row;
    }

    private void bump(Row row) {
        row.version++;
        row.updatedAt = tick();
    }

    /** A missing operation counts as UPDATE, as in {@link SyncOperation#fromString}. */
    private static SyncOperation op(SyncOperation op) {
        return op != null ? op : SyncOperation.UPDATE;
    }

    private static String opName(SyncOperation op) {
        return op(op).name();
    }

    /**
     * Status of an aggregate root as it was when the request started: a root already changed in this
     * request was open then (changes to closed roots are refused), so its own cancel/convert in this
     * request does not block the line mutations that travel with it.
     */
    private static boolean closedAtStart(Batch b, Row root, String status) {
        return !b.rootBase.containsKey(root.id)
                && ("CANCELLED".equals(status) || "CONVERTED".equals(status));
    }

    private static boolean stale(Integer expected, int actual) {
        return expected != null && expected != actual;
    }

    private static String versionDetails(Integer expected, int actual) {
        return "Version mismatch: client has " + expected + ", server has " + actual;
    }

    private static <T> T or(T value, T fallback) {
        return value != null ? value : fallback;
    }

    // ------------------------------------------------------------------ per-request state

    private record PendingAck(String entityType, ClientEntityRef ref, String op, Row row, Long id) {
    }

    /** Acks, conflicts and aggregate bookkeeping of one sync request. */
    private final class Batch {
        final OffsetDateTime since;
        final List<PendingAck> acks = new ArrayList<>();
        final List<SyncConflict> conflicts = new ArrayList<>();
        final Set<Row> conflicted = new HashSet<>();          // rows whose snapshot goes into the pull
        final Map<Long, Integer> rootBase = new HashMap<>();  // rental/order id -> version at request start
        final Set<Long> explicitStatus = new HashSet<>();     // roots whose status was set by a mutation

        Batch(OffsetDateTime lastSyncAt) {
            this.since = lastSyncAt != null ? lastSyncAt : EPOCH;
        }

        void ack(String type, ClientEntityRef ref, SyncOperation op, Row row) {
            acks.add(new PendingAck(type, ref, opName(op), row, row.id));
        }

        /** Ack of a DELETE for a row that does not exist (any more): idempotent, echoes the id. */
        void ackMissingDelete(String type, ClientEntityRef ref, Row row, Long id) {
            acks.add(new PendingAck(type, ref, "DELETE", row, row != null ? row.id : id));
        }

        void conflict(String type, ClientEntityRef ref, Long id, SyncOperation op, ConflictType reason,
                      String details, Row snapshot) {
            conflicts.add(new SyncConflict(type, ref, id, opName(op), reason.name(), details));
            if (snapshot != null) {
                conflicted.add(snapshot);
            }
        }

        boolean pulled(Row row) {
            return row.updatedAt.isAfter(since) || conflicted.contains(row);
        }

        /** Version of an aggregate root as it was when this request started. */
        int base(Row root) {
            return rootBase.getOrDefault(root.id, root.version);
        }

        /** A change inside an aggregate: bump the root version once per request, refresh updatedAt. */
        void touchRoot(Row root) {
            if (!rootBase.containsKey(root.id)) {
                rootBase.put(root.id, root.version);
                root.version++;
            }
            root.updatedAt = tick();
        }

        /** A root created in this request: version 1, no further bump in this request. */
        void createdRoot(Row root) {
            rootBase.put(root.id, root.version);
        }

        List<SyncAck> acks() {
            List<SyncAck> out = new ArrayList<>();
            for (PendingAck a : acks) {
                out.add(SyncAck.applied(a.entityType(), a.ref(), a.id(), a.op(),
                        a.row() != null ? a.row().version : 0));
            }
            return out;
        }
    }

    // ================================================================== categories

    synchronized CategorySyncResponse categories(CategorySyncRequest req) {
        Batch b = new Batch(req.lastSyncAt());
        List<CategorySyncMutation> creates = new ArrayList<>();
        List<CategorySyncMutation> others = new ArrayList<>();
        for (CategorySyncMutation m : req.safeMutations()) {
            if (m != null) {
                (m.operation() == SyncOperation.CREATE ? creates : others).add(m);
            }
        }
        // CREATEs in passes, so parents are created before their children whatever the list order.
        boolean progress = true;
        while (progress && !creates.isEmpty()) {
            progress = false;
            for (Iterator<CategorySyncMutation> it = creates.iterator(); it.hasNext(); ) {
                CategorySyncMutation m = it.next();
                Category existing = categories.byRef(m.clientEntityRef());
                if (existing != null) {                       // replay of an already applied CREATE
                    b.ack("Category", m.clientEntityRef(), SyncOperation.CREATE, existing);
                } else if (m.name() == null || m.name().isBlank()) {
                    b.conflict("Category", m.clientEntityRef(), null, m.operation(),
                            ConflictType.VALIDATION_ERROR, "Category name must not be blank", null);
                } else {
                    Category parent = categoryParent(m);
                    if (parent == null && hasParent(m)) {
                        continue;                             // maybe created later in this pass
                    }
                    Category c = new Category();
                    c.name = m.name();
                    c.parentId = parent == null ? null : parent.id;
                    b.ack("Category", m.clientEntityRef(), SyncOperation.CREATE, create(c, m.clientEntityRef(), categories));
                }
                it.remove();
                progress = true;
            }
        }
        for (CategorySyncMutation m : creates) {
            b.conflict("Category", m.clientEntityRef(), null, m.operation(), ConflictType.MISSING_REFERENCE,
                    "Parent category not found", null);
        }
        for (CategorySyncMutation m : others) {
            Category c = categories.get(m.serverId());
            if (m.operation() == SyncOperation.DELETE) {
                if (c == null || c.deleted) {
                    b.ackMissingDelete("Category", m.clientEntityRef(), c, m.serverId());
                } else if (stale(m.version(), c.version)) {
                    b.conflict("Category", m.clientEntityRef(), c.id, m.operation(), ConflictType.VERSION_MISMATCH,
                            versionDetails(m.version(), c.version), c);
                } else {
                    c.deleted = true;
                    bump(c);
                    b.ack("Category", m.clientEntityRef(), m.operation(), c);
                }
                continue;
            }
            if (c == null || c.deleted) {
                b.conflict("Category", m.clientEntityRef(), m.serverId(), m.operation(), ConflictType.NOT_FOUND,
                        "Category " + m.serverId() + " does not exist", null);
            } else if (stale(m.version(), c.version)) {
                b.conflict("Category", m.clientEntityRef(), c.id, m.operation(), ConflictType.VERSION_MISMATCH,
                        versionDetails(m.version(), c.version), c);
            } else {
                Category parent = categoryParent(m);
                if (parent == null && hasParent(m)) {
                    b.conflict("Category", m.clientEntityRef(), c.id, m.operation(), ConflictType.MISSING_REFERENCE,
                            "Parent category not found", c);
                    continue;
                }
                if (m.name() != null && !m.name().isBlank()) {
                    c.name = m.name();
                }
                c.parentId = parent == null || parent.id == c.id ? null : parent.id;
                bump(c);
                b.ack("Category", m.clientEntityRef(), m.operation(), c);
            }
        }
        List<CategorySyncData> data = categories.byId.values().stream()
                .filter(c -> !c.deleted && b.pulled(c))
                .map(c -> new CategorySyncData(c.id, c.ref, c.name, c.parentId, c.updatedAt, c.version, c.parentId == null))
                .toList();
        return new CategorySyncResponse(serverTime(), data, b.acks(), b.conflicts);
    }

    private static boolean hasParent(CategorySyncMutation m) {
        return m.parentId() != null || m.parentClientRef() != null;
    }

    /** The live parent named by parentId (server id) or parentClientRef, or null. */
    private Category categoryParent(CategorySyncMutation m) {
        Category byId = categories.live(m.parentId());
        if (byId != null) {
            return byId;
        }
        Category byRef = categories.byRef(m.parentClientRef());
        return byRef == null || byRef.deleted ? null : byRef;
    }

    // ================================================================== customers

    synchronized CustomerSyncResponse customers(CustomerSyncRequest req) {
        Batch b = new Batch(req.lastSyncAt());
        for (CustomerSyncMutation m : req.safeMutations()) {
            if (m == null) {
                continue;
            }
            ClientEntityRef ref = m.clientEntityRef();
            if (m.operation() == SyncOperation.CREATE) {
                Customer existing = customers.byRef(ref);
                if (existing != null) {
                    b.ack("Customer", ref, m.operation(), existing);
                    continue;
                }
                if (blank(m.firstName()) || blank(m.lastName())) {
                    b.conflict("Customer", ref, null, m.operation(), ConflictType.VALIDATION_ERROR,
                            "First and last name are required", null);
                    continue;
                }
                Customer c = new Customer();
                applyCustomer(c, m);
                b.ack("Customer", ref, m.operation(), create(c, ref, customers));
                continue;
            }
            Customer c = customers.get(m.serverId());
            boolean gone = c == null || "DELETED".equals(c.status);
            if (m.operation() == SyncOperation.DELETE && gone) {
                b.ackMissingDelete("Customer", ref, c, m.serverId());
            } else if (gone) {
                b.conflict("Customer", ref, m.serverId(), m.operation(), ConflictType.NOT_FOUND,
                        "Customer " + m.serverId() + " does not exist", null);
            } else if (stale(m.version(), c.version)) {
                b.conflict("Customer", ref, c.id, m.operation(), ConflictType.VERSION_MISMATCH,
                        versionDetails(m.version(), c.version), c);
            } else {
                if (m.operation() == SyncOperation.DELETE) {
                    c.status = "DELETED";
                } else {
                    applyCustomer(c, m);
                }
                bump(c);
                b.ack("Customer", ref, m.operation(), c);
            }
        }
        List<CustomerSyncData> data = customers.byId.values().stream()
                .filter(b::pulled)
                .map(c -> new CustomerSyncData(c.id, c.ref == null ? null : c.ref.value(), c.firstName, c.lastName,
                        c.email, c.phone, c.address, c.city, c.zip, c.note, c.status, c.updatedAt, c.version))
                .toList();
        return new CustomerSyncResponse(serverTime(), data, b.acks(), b.conflicts);
    }

    private static void applyCustomer(Customer c, CustomerSyncMutation m) {
        c.firstName = or(m.firstName(), c.firstName);
        c.lastName = or(m.lastName(), c.lastName);
        c.email = m.email();
        c.phone = m.phone();
        c.address = m.address();
        c.city = m.city();
        c.zip = m.zip();
        c.note = m.note();
        c.status = or(m.status(), or(c.status, "ACTIVE"));
    }

    // ================================================================== products and units

    synchronized ProductSyncResponse products(ProductSyncRequest req, long location) {
        Batch b = new Batch(req.lastSyncAt());
        for (ProductSyncMutation m : req.safeProductMutations()) {
            if (m != null) {
                applyProduct(b, m);
            }
        }
        for (ProductUnitSyncMutation m : req.safeUnitMutations()) {
            if (m != null) {
                applyUnit(b, m, location);
            }
        }
        recomputeBalances();
        List<ProductSyncData> data = products.byId.values().stream()
                .filter(b::pulled)
                .map(this::productData)
                .toList();
        return new ProductSyncResponse(serverTime(), data, b.acks(), b.conflicts);
    }

    private void applyProduct(Batch b, ProductSyncMutation m) {
        ClientEntityRef ref = m.clientEntityRef();
        if (m.operation() == SyncOperation.CREATE) {
            Product existing = products.byRef(ref);
            if (existing != null) {
                b.ack("Product", ref, m.operation(), existing);
            } else if (blank(m.name())) {
                b.conflict("Product", ref, null, m.operation(), ConflictType.VALIDATION_ERROR,
                        "Product name must not be blank", null);
            } else {
                Product p = new Product();
                fillProduct(p, m);
                b.ack("Product", ref, m.operation(), create(p, ref, products));
            }
            return;
        }
        Product p = products.get(m.id());
        boolean gone = p == null || "DELETED".equals(p.status);
        if (m.operation() == SyncOperation.DELETE && gone) {
            b.ackMissingDelete("Product", ref, p, m.id());
        } else if (gone) {
            b.conflict("Product", ref, m.id(), m.operation(), ConflictType.NOT_FOUND,
                    "Product " + m.id() + " does not exist", null);
        } else if (stale(m.version(), p.version)) {
            b.conflict("Product", ref, p.id, m.operation(), ConflictType.VERSION_MISMATCH,
                    versionDetails(m.version(), p.version), p);
        } else {
            if (m.operation() == SyncOperation.DELETE) {
                p.status = "DELETED";
            } else {
                fillProduct(p, m);
            }
            bump(p);
            b.ack("Product", ref, m.operation(), p);
        }
    }

    private static void fillProduct(Product p, ProductSyncMutation m) {
        p.name = or(m.name(), p.name);
        p.description = m.description();
        p.categoryId = m.categoryId();
        p.categoryName = m.categoryName();
        p.status = or(m.status(), or(p.status, "ACTIVE"));
        p.serialized = m.serialized();
        p.barcode = m.barcode();
    }

    private void applyUnit(Batch b, ProductUnitSyncMutation m, long location) {
        ClientEntityRef ref = m.clientEntityRef();
        if (m.operation() == SyncOperation.CREATE) {
            Unit existing = units.byRef(ref);
            if (existing != null) {
                b.ack("ProductUnit", ref, m.operation(), existing);
                return;
            }
            Product p = products.get(m.productId());
            if (p == null) {
                p = products.byRef(m.productClientRef());
            }
            if (p == null) {
                b.conflict("ProductUnit", ref, null, m.operation(), ConflictType.MISSING_REFERENCE,
                        "Product of the unit not found", null);
                return;
            }
            if (blank(m.serialNo())) {
                b.conflict("ProductUnit", ref, null, m.operation(), ConflictType.VALIDATION_ERROR,
                        "Unit serialNo must not be blank", null);
                return;
            }
            Unit u = new Unit();
            u.productId = p.id;
            u.locationId = location;
            u.status = "AVAILABLE";
            u.condition = "GOOD";
            fillUnit(u, m);
            b.ack("ProductUnit", ref, m.operation(), create(u, ref, units));
            touchProduct(u);
            return;
        }
        Unit u = units.get(m.id());
        if (m.operation() == SyncOperation.DELETE && (u == null || u.deleted)) {
            b.ackMissingDelete("ProductUnit", ref, u, m.id());
        } else if (u == null || u.deleted) {
            b.conflict("ProductUnit", ref, m.id(), m.operation(), ConflictType.NOT_FOUND,
                    "Unit " + m.id() + " does not exist", null);
        } else if (stale(m.version(), u.version)) {
            b.conflict("ProductUnit", ref, u.id, m.operation(), ConflictType.VERSION_MISMATCH,
                    versionDetails(m.version(), u.version), products.get(u.productId));
        } else {
            if (m.operation() == SyncOperation.DELETE) {
                u.deleted = true;
            } else {
                fillUnit(u, m);
            }
            bump(u);
            b.ack("ProductUnit", ref, m.operation(), u);
            touchProduct(u);
        }
    }

    private static void fillUnit(Unit u, ProductUnitSyncMutation m) {
        u.serialNo = or(m.serialNo(), u.serialNo);
        u.barcode = m.barcode();
        u.status = or(m.status(), u.status);
        u.condition = or(m.condition(), u.condition);
        u.notes = m.notes();
    }

    /** A unit changed: its product is pulled again (updatedAt), without a product version bump. */
    private void touchProduct(Unit u) {
        Product p = products.get(u.productId);
        if (p != null) {
            p.updatedAt = tick();
        }
    }

    private ProductSyncData productData(Product p) {
        List<ProductUnitSyncData> live = units.byId.values().stream()
                .filter(u -> !u.deleted && u.productId == p.id)
                .map(u -> new ProductUnitSyncData(u.id, u.ref, u.serialNo, u.barcode, LocationId.of(u.locationId),
                        u.status, u.condition, u.notes, u.updatedAt, u.version))
                .toList();
        return new ProductSyncData(p.id, p.ref, p.name, p.description, p.categoryId, p.categoryName, p.status,
                p.serialized, p.updatedAt, p.version, live);
    }

    // ================================================================== rentals and lines

    synchronized RentalSyncResponse rentals(RentalSyncRequest req, long location) {
        Batch b = new Batch(req.lastSyncAt());
        for (RentalSyncMutation m : req.safeRentalMutations()) {
            if (m != null) {
                applyRental(b, m, location);
            }
        }
        for (RentalLineSyncMutation m : req.safeLineMutations()) {
            if (m != null) {
                applyRentalLine(b, m);
            }
        }
        // Derived status: an ACTIVE rental whose lines are all returned becomes RETURNED.
        for (Long id : b.rootBase.keySet()) {
            Rental r = rentals.get(id);
            if (r == null || b.explicitStatus.contains(id) || !"ACTIVE".equals(r.status)) {
                continue;
            }
            List<RentalLine> live = r.lines.stream().filter(l -> !l.deleted && !"CANCELLED".equals(l.status)).toList();
            if (!live.isEmpty() && live.stream().allMatch(l -> l.quantityReturned >= l.quantity)) {
                r.status = "RETURNED";
                r.returnDate = live.stream().map(l -> l.returnedAt).filter(Objects::nonNull)
                        .max(OffsetDateTime::compareTo).orElseGet(this::tick);
                r.updatedAt = tick();
            }
        }
        recomputeBalances();
        List<RentalSyncData> data = rentals.byId.values().stream()
                .filter(r -> r.locationId == location && b.pulled(r))
                .map(this::rentalData)
                .toList();
        return new RentalSyncResponse(serverTime(), data, b.acks(), b.conflicts);
    }

    private void applyRental(Batch b, RentalSyncMutation m, long location) {
        ClientEntityRef ref = m.clientEntityRef();
        if (m.operation() == SyncOperation.CREATE) {
            Rental existing = rentals.byRef(ref);
            if (existing != null) {
                b.ack("Rental", ref, m.operation(), existing);
                for (RentalLineSyncMutation lm : m.safeLines()) {
                    RentalLine line = rentalLines.byRef(lm.clientEntityRef());
                    if (line != null) {
                        b.ack("RentalLine", lm.clientEntityRef(), SyncOperation.CREATE, line);
                    }
                }
                return;
            }
            String invalid = m.createdBy() == null ? "createdBy is required"
                    : m.checkoutDate() == null || m.dueDate() == null ? "checkoutDate and dueDate are required"
                    : m.safeLines().stream().map(StubSync::invalidRentalLine).filter(Objects::nonNull).findFirst().orElse(null);
            if (invalid != null) {
                b.conflict("Rental", ref, null, m.operation(), ConflictType.VALIDATION_ERROR, invalid, null);
                return;
            }
            Rental r = new Rental();
            r.locationId = location;
            r.customerId = m.customerId();
            r.createdBy = m.createdBy();
            r.checkoutDate = m.checkoutDate();
            r.dueDate = m.dueDate();
            r.returnDate = m.returnDate();
            r.status = m.status() != null ? m.status().name() : "ACTIVE";
            r.notes = m.notes();
            create(r, ref, rentals);
            b.createdRoot(r);
            b.ack("Rental", ref, m.operation(), r);
            for (RentalLineSyncMutation lm : m.safeLines()) {
                RentalLine line = addRentalLine(r, lm);
                b.ack("RentalLine", lm.clientEntityRef(), SyncOperation.CREATE, line);
            }
            return;
        }
        Rental r = rentals.get(m.id());
        if (r == null) {
            if (m.operation() == SyncOperation.DELETE) {
                b.ackMissingDelete("Rental", ref, null, m.id());
            } else {
                b.conflict("Rental", ref, m.id(), m.operation(), ConflictType.NOT_FOUND,
                        "Rental " + m.id() + " does not exist", null);
            }
            return;
        }
        if (m.operation() == SyncOperation.DELETE && "CANCELLED".equals(r.status)) {
            b.ackMissingDelete("Rental", ref, r, r.id);
            return;
        }
        if (stale(m.expectedRentalVersion(), b.base(r))) {
            b.conflict("Rental", ref, r.id, m.operation(), ConflictType.VERSION_MISMATCH,
                    versionDetails(m.expectedRentalVersion(), b.base(r)), r);
            return;
        }
        if ("CANCELLED".equals(r.status)) {
            b.conflict("Rental", ref, r.id, m.operation(), ConflictType.INVALID_STATE, "Rental is cancelled", r);
            return;
        }
        if (m.operation() == SyncOperation.DELETE) {
            r.status = "CANCELLED";
            for (RentalLine l : r.lines) {
                if (!l.deleted && !"CANCELLED".equals(l.status)) {
                    l.status = "CANCELLED";
                    bump(l);
                    releaseUnit(l);
                }
            }
            b.explicitStatus.add(r.id);
        } else {
            r.customerId = or(m.customerId(), r.customerId);
            r.createdBy = or(m.createdBy(), r.createdBy);
            r.checkoutDate = or(m.checkoutDate(), r.checkoutDate);
            r.dueDate = or(m.dueDate(), r.dueDate);
            r.returnDate = or(m.returnDate(), r.returnDate);
            r.notes = or(m.notes(), r.notes);
            if (m.status() != null) {
                r.status = m.status().name();
                b.explicitStatus.add(r.id);
            }
        }
        b.touchRoot(r);
        b.ack("Rental", ref, m.operation(), r);
    }

    private static String invalidRentalLine(RentalLineSyncMutation lm) {
        if (lm == null || lm.productId() == null) {
            return "Rental line needs a productId";
        }
        if (lm.quantity() == null || lm.quantity() < 1) {
            return "Rental line quantity must be >= 1";
        }
        return null;
    }

    private RentalLine addRentalLine(Rental r, RentalLineSyncMutation lm) {
        RentalLine l = new RentalLine();
        l.productId = lm.productId();
        l.productUnitId = lm.productUnitId();
        l.quantity = lm.quantity();
        l.quantityReturned = 0;
        l.status = "ACTIVE";
        l.lineDueDate = lm.lineDueDate();
        create(l, lm.clientEntityRef(), rentalLines);
        r.lines.add(l);
        if ("ACTIVE".equals(r.status)) {
            setUnitStatus(l.productUnitId, "CHECKED_OUT");
            ledger(r, l, -l.quantity, "CHECKOUT");
        }
        return l;
    }

    /** The server's own ledger row of a rental movement (no clientRef); balances leave it out. */
    private void ledger(Rental r, RentalLine l, int delta, String reason) {
        Txn t = new Txn();
        t.locationId = r.locationId;
        t.productId = l.productId;
        t.productUnitId = l.productUnitId;
        t.rentalId = r.id;
        t.delta = delta;
        t.reason = reason;
        create(t, null, txns);
    }

    private void applyRentalLine(Batch b, RentalLineSyncMutation m) {
        ClientEntityRef ref = m.clientEntityRef();
        RentalLine line = m.operation() == SyncOperation.CREATE ? rentalLines.byRef(ref) : rentalLines.get(m.id());
        if (m.operation() == SyncOperation.CREATE && line != null) {
            b.ack("RentalLine", ref, m.operation(), line);    // replay
            return;
        }
        Rental r = rentals.get(m.rentalServerId());
        if (r == null) {
            r = rentals.byRef(m.rentalClientRef());
        }
        if (r == null && line != null) {
            r = rentals.byId.values().stream().filter(x -> x.lines.contains(line)).findFirst().orElse(null);
        }
        if (r == null) {
            b.conflict("RentalLine", ref, m.id(), m.operation(), ConflictType.MISSING_REFERENCE,
                    "Rental of the line not found", null);
            return;
        }
        if (m.operation() != SyncOperation.CREATE && (line == null || line.deleted)) {
            if (m.operation() == SyncOperation.DELETE) {
                b.ackMissingDelete("RentalLine", ref, line, m.id());
            } else {
                b.conflict("RentalLine", ref, m.id(), m.operation(), ConflictType.NOT_FOUND,
                        "Rental line " + m.id() + " does not exist", r);
            }
            return;
        }
        if (stale(m.expectedRentalVersion(), b.base(r))) {
            b.conflict("RentalLine", ref, m.id(), m.operation(), ConflictType.VERSION_MISMATCH,
                    versionDetails(m.expectedRentalVersion(), b.base(r)), r);
            return;
        }
        if (op(m.operation()) != SyncOperation.DELETE && closedAtStart(b, r, r.status)) {
            b.conflict("RentalLine", ref, m.id(), m.operation(), ConflictType.INVALID_STATE, "Rental is cancelled", r);
            return;
        }
        switch (op(m.operation())) {
            case CREATE -> {
                String invalid = invalidRentalLine(m);
                if (invalid != null) {
                    b.conflict("RentalLine", ref, null, m.operation(), ConflictType.VALIDATION_ERROR, invalid, r);
                    return;
                }
                RentalLine created = addRentalLine(r, m);
                b.ack("RentalLine", ref, m.operation(), created);
            }
            case UPDATE -> {
                int returnedBefore = line.quantityReturned;
                line.productId = or(m.productId(), line.productId);
                line.productUnitId = or(m.productUnitId(), line.productUnitId);
                line.quantity = or(m.quantity(), line.quantity);
                line.lineDueDate = or(m.lineDueDate(), line.lineDueDate);
                if (m.status() != null) {
                    line.status = m.status().name();
                    if ("RETURNED".equals(line.status)) {
                        line.quantityReturned = line.quantity;
                        line.returnedAt = or(m.returnedAt(), or(line.returnedAt, tick()));
                    }
                }
                if (m.returnQuantity() != null && m.returnQuantity() > 0) {
                    line.quantityReturned = Math.min(line.quantity, line.quantityReturned + m.returnQuantity());
                    line.returnedAt = or(m.returnedAt(), tick());
                }
                if (line.quantityReturned >= line.quantity && "ACTIVE".equals(line.status)) {
                    line.status = "RETURNED";
                }
                if (!"ACTIVE".equals(line.status)) {
                    releaseUnit(line);
                }
                if (line.quantityReturned > returnedBefore) {
                    ledger(r, line, line.quantityReturned - returnedBefore, "RETURN_LINE_UI");
                }
                bump(line);
                b.ack("RentalLine", ref, m.operation(), line);
            }
            case DELETE -> {
                line.deleted = true;
                line.status = "CANCELLED";
                bump(line);
                releaseUnit(line);
                b.ack("RentalLine", ref, m.operation(), line);
            }
        }
        b.touchRoot(r);
    }

    /** A serialized unit follows its rental line: CHECKED_OUT while out, AVAILABLE once back or cancelled. */
    private void setUnitStatus(Long unitId, String status) {
        Unit u = units.live(unitId);
        if (u != null && !status.equals(u.status)) {
            u.status = status;
            bump(u);
            touchProduct(u);
        }
    }

    private void releaseUnit(RentalLine l) {
        Unit u = units.live(l.productUnitId);
        if (u != null && "CHECKED_OUT".equals(u.status) && !"LOST".equals(l.status)) {
            setUnitStatus(u.id, "AVAILABLE");
        }
    }

    private RentalSyncData rentalData(Rental r) {
        List<RentalLineSyncData> lines = r.lines.stream()
                .filter(l -> !l.deleted)
                .map(l -> new RentalLineSyncData(l.id, l.ref, l.productId, l.productUnitId, l.quantity,
                        l.quantityReturned, l.status, l.lineDueDate, l.returnedAt, l.createdAt, l.updatedAt, l.version))
                .toList();
        return new RentalSyncData(r.id, r.ref, LocationId.of(r.locationId), r.customerId, r.createdBy,
                r.checkoutDate, r.dueDate, r.returnDate, r.status, r.notes, r.createdAt, r.updatedAt, r.version, lines);
    }

    // ================================================================== inventory

    synchronized InventorySyncResponse inventory(InventorySyncRequest req, long location) {
        Batch b = new Batch(req.lastSyncAt());
        for (InventoryTxnSyncMutation m : req.safeTxnChanges()) {
            if (m == null) {
                continue;
            }
            ClientEntityRef ref = m.clientEntityRef();
            Txn existing = txns.byRef(ref);
            if (existing != null) {
                b.ack("InventoryTxn", ref, SyncOperation.CREATE, existing);
                continue;
            }
            String invalid = m.operation() != null && m.operation() != SyncOperation.CREATE ? "Inventory txns are CREATE only"
                    : m.productId() == null ? "productId is required"
                    : m.delta() == 0 ? "delta must not be 0"
                    : blank(m.reason()) ? "reason is required" : null;
            if (invalid != null) {
                b.conflict("InventoryTxn", ref, null, m.operation(), ConflictType.VALIDATION_ERROR, invalid, null);
                continue;
            }
            Txn t = new Txn();
            t.locationId = m.locationId() != null ? m.locationId().value() : location;
            t.productId = m.productId();
            t.productUnitId = m.productUnitId();
            t.rentalId = m.rentalId();
            t.delta = m.delta();
            t.reason = m.reason();
            t.createdBy = m.createdBy();
            b.ack("InventoryTxn", ref, SyncOperation.CREATE, create(t, ref, txns));
        }
        recomputeBalances();
        List<InventoryBalanceSyncData> bal = balances.values().stream()
                .filter(x -> x.locationId == location && x.updatedAt.isAfter(b.since))
                .map(x -> new InventoryBalanceSyncData(x.productId, LocationId.of(x.locationId), x.total, x.available,
                        x.version, x.updatedAt))
                .toList();
        List<InventoryTxnSyncData> ledger = txns.byId.values().stream()
                .filter(t -> t.locationId == location && b.pulled(t))
                .map(t -> new InventoryTxnSyncData(t.id, t.ref, LocationId.of(t.locationId), t.productId,
                        t.productUnitId, t.rentalId, t.delta, t.reason, t.createdBy, t.createdAt, t.updatedAt, t.version))
                .toList();
        return new InventorySyncResponse(serverTime(), bal, ledger, b.acks(), b.conflicts);
    }

    /**
     * Balances per (product, location), from the stored data: pooled products sum their txn deltas (not the
     * ledger's rental rows), minus what is out on ACTIVE rental lines; serialized products count their live
     * units (available = status AVAILABLE). A balance gets version+1 and a new updatedAt only when its numbers change.
     */
    private void recomputeBalances() {
        Map<String, int[]> sums = new LinkedHashMap<>();
        Function<Long, Boolean> serialized = pid -> {
            Product p = products.get(pid);
            return p != null && p.serialized;
        };
        for (Txn t : txns.byId.values()) {
            if (t.productId != null && t.rentalId == null && !serialized.apply(t.productId)) {
                int[] s = sums.computeIfAbsent(t.productId + ":" + t.locationId, k -> new int[2]);
                s[0] += t.delta;
                s[1] += t.delta;
            }
        }
        for (Unit u : units.byId.values()) {
            if (!u.deleted && serialized.apply(u.productId)) {
                int[] s = sums.computeIfAbsent(u.productId + ":" + u.locationId, k -> new int[2]);
                s[0]++;
                if ("AVAILABLE".equals(u.status)) {
                    s[1]++;
                }
            }
        }
        for (Rental r : rentals.byId.values()) {
            if ("CANCELLED".equals(r.status)) {
                continue;
            }
            for (RentalLine l : r.lines) {
                if (!l.deleted && "ACTIVE".equals(l.status) && l.productId != null && !serialized.apply(l.productId)) {
                    int[] s = sums.computeIfAbsent(l.productId + ":" + r.locationId, k -> new int[2]);
                    s[1] -= Math.max(0, l.quantity - l.quantityReturned);
                }
            }
        }
        for (Balance old : balances.values()) {
            sums.putIfAbsent(old.productId + ":" + old.locationId, new int[2]);
        }
        for (Map.Entry<String, int[]> e : sums.entrySet()) {
            int[] s = e.getValue();
            Balance bal = balances.get(e.getKey());
            if (bal == null) {
                String[] key = e.getKey().split(":");
                bal = new Balance();
                bal.productId = Long.parseLong(key[0]);
                bal.locationId = Long.parseLong(key[1]);
                bal.total = s[0];
                bal.available = s[1];
                bal.version = 1;
                bal.updatedAt = tick();
                balances.put(e.getKey(), bal);
            } else if (bal.total != s[0] || bal.available != s[1]) {
                bal.total = s[0];
                bal.available = s[1];
                bal.version++;
                bal.updatedAt = tick();
            }
        }
    }

    // ================================================================== orders and lines

    synchronized OrderSyncResponse orders(OrderSyncRequest req, long location, Long device) {
        Batch b = new Batch(req.lastSyncAt());
        for (OrderSyncMutation m : req.safeOrderMutations()) {
            if (m != null) {
                applyOrder(b, m, location);
            }
        }
        for (OrderLineSyncMutation m : req.safeLineMutations()) {
            if (m != null) {
                applyOrderLine(b, m);
            }
        }
        // Derived status: follows the prepared quantities of the lines (as OrderService does locally).
        for (Long id : b.rootBase.keySet()) {
            Order o = orders.get(id);
            if (o == null || b.explicitStatus.contains(id)
                    || Set.of("CONVERTED", "CANCELLED", "DRAFT").contains(o.status)) {
                continue;
            }
            List<OrderLine> live = o.lines.stream().filter(l -> !l.deleted && !"CANCELLED".equals(l.status)).toList();
            String next = live.isEmpty() ? "OPEN"
                    : live.stream().allMatch(l -> l.preparedQuantity == l.requiredQuantity) ? "READY_FOR_PICKUP"
                    : live.stream().anyMatch(l -> l.preparedQuantity > 0) ? "IN_PREPARATION"
                    : "OPEN";
            if (!next.equals(o.status)) {
                o.status = next;
                o.updatedAt = tick();
            }
        }
        Predicate<Order> inScope = o -> o.locationId == location
                || Objects.equals(o.assignedLocationId, location)
                || (device != null && Objects.equals(o.assignedDeviceId, device));
        List<OrderSyncData> data = orders.byId.values().stream()
                .filter(o -> inScope.test(o) && b.pulled(o))
                .map(this::orderData)
                .toList();
        return new OrderSyncResponse(serverTime(), data, b.acks(), b.conflicts);
    }

    private void applyOrder(Batch b, OrderSyncMutation m, long location) {
        ClientEntityRef ref = m.clientEntityRef();
        if (m.operation() == SyncOperation.CREATE) {
            Order existing = orders.byRef(ref);
            if (existing != null) {
                b.ack("Order", ref, m.operation(), existing);
                for (OrderLineSyncMutation lm : m.safeLines()) {
                    OrderLine line = orderLines.byRef(lm.clientEntityRef());
                    if (line != null) {
                        b.ack("OrderLine", lm.clientEntityRef(), SyncOperation.CREATE, line);
                    }
                }
                return;
            }
            String invalid = m.safeLines().stream().map(StubSync::invalidOrderLine)
                    .filter(Objects::nonNull).findFirst().orElse(null);
            if (invalid != null) {
                b.conflict("Order", ref, null, m.operation(), ConflictType.VALIDATION_ERROR, invalid, null);
                return;
            }
            Order o = new Order();
            o.locationId = location;
            o.customerId = m.customerId();
            o.createdBy = m.createdBy();
            o.title = m.title();
            o.externalReference = m.externalReference();
            o.expectedPickupAt = m.expectedPickupAt();
            o.status = or(m.status(), "OPEN");
            o.notes = m.notes();
            o.assignedDeviceId = m.assignedDeviceId();
            o.assignedLocationId = m.assignedLocationId();
            create(o, ref, orders);
            b.createdRoot(o);
            b.ack("Order", ref, m.operation(), o);
            for (OrderLineSyncMutation lm : m.safeLines()) {
                b.ack("OrderLine", lm.clientEntityRef(), SyncOperation.CREATE, addOrderLine(o, lm));
            }
            return;
        }
        Order o = orders.get(m.id());
        if (o == null) {
            if (m.operation() == SyncOperation.DELETE) {
                b.ackMissingDelete("Order", ref, null, m.id());
            } else {
                b.conflict("Order", ref, m.id(), m.operation(), ConflictType.NOT_FOUND,
                        "Order " + m.id() + " does not exist", null);
            }
            return;
        }
        if (m.operation() == SyncOperation.DELETE && "CANCELLED".equals(o.status)) {
            b.ackMissingDelete("Order", ref, o, o.id);
            return;
        }
        if (stale(m.expectedOrderVersion(), b.base(o))) {
            b.conflict("Order", ref, o.id, m.operation(), ConflictType.VERSION_MISMATCH,
                    versionDetails(m.expectedOrderVersion(), b.base(o)), o);
            return;
        }
        if ("CANCELLED".equals(o.status) || "CONVERTED".equals(o.status)) {
            b.conflict("Order", ref, o.id, m.operation(), ConflictType.INVALID_STATE, "Order is " + o.status, o);
            return;
        }
        if (m.operation() == SyncOperation.DELETE) {
            o.status = "CANCELLED";
            for (OrderLine l : o.lines) {
                if (!l.deleted && !"CANCELLED".equals(l.status)) {
                    l.status = "CANCELLED";
                    bump(l);
                }
            }
            b.explicitStatus.add(o.id);
        } else {
            o.customerId = or(m.customerId(), o.customerId);
            o.createdBy = or(m.createdBy(), o.createdBy);
            o.title = or(m.title(), o.title);
            o.externalReference = or(m.externalReference(), o.externalReference);
            o.expectedPickupAt = or(m.expectedPickupAt(), o.expectedPickupAt);
            o.notes = or(m.notes(), o.notes);
            if (m.assignedDeviceId() != null || m.assignedLocationId() != null) {
                o.assignedDeviceId = m.assignedDeviceId();
                o.assignedLocationId = m.assignedLocationId();
            }
            if (m.status() != null) {
                o.status = m.status();
                b.explicitStatus.add(o.id);
            }
        }
        b.touchRoot(o);
        b.ack("Order", ref, m.operation(), o);
    }

    private static String invalidOrderLine(OrderLineSyncMutation lm) {
        if (lm == null || lm.productId() == null) {
            return "Order line needs a productId";
        }
        if (lm.requiredQuantity() == null || lm.requiredQuantity() < 1) {
            return "Order line requiredQuantity must be >= 1";
        }
        return null;
    }

    private OrderLine addOrderLine(Order o, OrderLineSyncMutation lm) {
        OrderLine l = new OrderLine();
        l.productId = lm.productId();
        l.productUnitId = lm.productUnitId();
        l.requiredQuantity = lm.requiredQuantity();
        l.preparedQuantity = Math.max(0, Math.min(l.requiredQuantity, or(lm.preparedQuantity(), 0)));
        l.notes = lm.notes();
        l.status = orderLineStatus(l);
        create(l, lm.clientEntityRef(), orderLines);
        o.lines.add(l);
        return l;
    }

    private static String orderLineStatus(OrderLine l) {
        return l.preparedQuantity <= 0 ? "PENDING"
                : l.preparedQuantity >= l.requiredQuantity ? "PREPARED" : "PARTIALLY_PREPARED";
    }

    private void applyOrderLine(Batch b, OrderLineSyncMutation m) {
        ClientEntityRef ref = m.clientEntityRef();
        OrderLine line = m.operation() == SyncOperation.CREATE ? orderLines.byRef(ref) : orderLines.get(m.id());
        if (m.operation() == SyncOperation.CREATE && line != null) {
            b.ack("OrderLine", ref, m.operation(), line);     // replay
            return;
        }
        Order o = orders.get(m.orderServerId());
        if (o == null) {
            o = orders.byRef(m.orderClientRef());
        }
        if (o == null) {
            b.conflict("OrderLine", ref, m.id(), m.operation(), ConflictType.MISSING_REFERENCE,
                    "Order of the line not found", null);
            return;
        }
        if (m.operation() != SyncOperation.CREATE && (line == null || line.deleted)) {
            if (m.operation() == SyncOperation.DELETE) {
                b.ackMissingDelete("OrderLine", ref, line, m.id());
            } else {
                b.conflict("OrderLine", ref, m.id(), m.operation(), ConflictType.NOT_FOUND,
                        "Order line " + m.id() + " does not exist", o);
            }
            return;
        }
        if (stale(m.expectedOrderVersion(), b.base(o))) {
            b.conflict("OrderLine", ref, m.id(), m.operation(), ConflictType.VERSION_MISMATCH,
                    versionDetails(m.expectedOrderVersion(), b.base(o)), o);
            return;
        }
        if (op(m.operation()) != SyncOperation.DELETE && closedAtStart(b, o, o.status)) {
            b.conflict("OrderLine", ref, m.id(), m.operation(), ConflictType.INVALID_STATE, "Order is " + o.status, o);
            return;
        }
        switch (op(m.operation())) {
            case CREATE -> {
                String invalid = invalidOrderLine(m);
                if (invalid != null) {
                    b.conflict("OrderLine", ref, null, m.operation(), ConflictType.VALIDATION_ERROR, invalid, o);
                    return;
                }
                b.ack("OrderLine", ref, m.operation(), addOrderLine(o, m));
            }
            case UPDATE -> {
                line.productId = or(m.productId(), line.productId);
                line.productUnitId = or(m.productUnitId(), line.productUnitId);
                line.requiredQuantity = Math.max(1, or(m.requiredQuantity(), line.requiredQuantity));
                line.preparedQuantity = Math.max(0, Math.min(line.requiredQuantity,
                        or(m.preparedQuantity(), line.preparedQuantity)));
                line.notes = or(m.notes(), line.notes);
                line.status = orderLineStatus(line);
                bump(line);
                b.ack("OrderLine", ref, m.operation(), line);
            }
            case DELETE -> {
                line.deleted = true;
                line.status = "CANCELLED";
                bump(line);
                b.ack("OrderLine", ref, m.operation(), line);
            }
        }
        b.touchRoot(o);
    }

    private OrderSyncData orderData(Order o) {
        List<OrderLineSyncData> lines = o.lines.stream()
                .filter(l -> !l.deleted)
                .map(l -> new OrderLineSyncData(l.id, l.ref, l.productId, l.productUnitId, l.requiredQuantity,
                        l.preparedQuantity, l.status, l.notes, l.createdAt, l.updatedAt, l.version))
                .toList();
        return new OrderSyncData(o.id, o.ref, LocationId.of(o.locationId), o.customerId, o.createdBy, o.title,
                o.externalReference, o.expectedPickupAt, o.status, o.notes, o.createdAt, o.updatedAt, o.version,
                o.assignedDeviceId, o.assignedLocationId, lines);
    }

    // ------------------------------------------------------------------ misc

    /** serverTime of an answer: taken after all mutations of the request are applied. */
    private OffsetDateTime serverTime() {
        return tick();
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}
