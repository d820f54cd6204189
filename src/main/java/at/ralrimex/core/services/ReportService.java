/*
 * Builds reports over locally stored inventory transactions, product stock balances, entities with
 * pending changes and sync cursors, and writes the transaction and balance reports to CSV.
 * Transaction queries load every transaction from the repository, then filter, sort and map them
 * in memory, looking up product and unit names per transaction. Balance snapshots and dashboard
 * warnings reuse ProductService overview rows instead of reading inventory directly. Both exports
 * run their queries first and then write the transaction file before the snapshot file. A blank or
 * "ALLE" filter string means no restriction throughout.
 */
package at.ralrimex.core.services;

import at.ralrimex.core.models.InventoryTxnLocal;
import at.ralrimex.core.models.OrderLocal;
import at.ralrimex.core.models.ProductInventoryLocal;
import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.models.RentalLocal;
import at.ralrimex.core.models.ui.ProductOverviewRow;
import at.ralrimex.core.models.ui.report.InventoryBalanceReportRow;
import at.ralrimex.core.models.ui.report.InventoryTxnReportRow;
import at.ralrimex.core.models.ui.report.LocalEntityHealthRow;
import at.ralrimex.core.models.ui.report.SyncCursorReportRow;
import at.ralrimex.core.repo.interfaces.InventoryTxnLocalRepository;
import at.ralrimex.core.repo.interfaces.OrderLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductInventoryLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductLocalRepository;
import at.ralrimex.core.repo.interfaces.ProductUnitLocalRepository;
import at.ralrimex.core.repo.interfaces.RentalLocalRepository;
import at.ralrimex.core.sync.manager.SyncCursorManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

public class ReportService {

    /**
     * Second precision with no offset; format() uses it for every displayed timestamp, including
     * the health-row times that findDirtyLocalState later sorts as text.
     */
    private static final DateTimeFormatter TS_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final InventoryTxnLocalRepository inventoryTxnRepo;
    private final ProductInventoryLocalRepository productInventoryRepo;
    private final ProductLocalRepository productRepo;
    private final ProductUnitLocalRepository unitRepo;
    private final RentalLocalRepository rentalRepo;
    private final OrderLocalRepository orderRepo;
    private final ProductService productService;
    private final SyncCursorManager syncCursorManager;

    /**
     * Rejects a null for every collaborator up front, so the query methods can call them without
     * further null checks.
     */
    public ReportService(
            InventoryTxnLocalRepository inventoryTxnRepo,
            ProductInventoryLocalRepository productInventoryRepo,
            ProductLocalRepository productRepo,
            ProductUnitLocalRepository unitRepo,
            RentalLocalRepository rentalRepo,
            OrderLocalRepository orderRepo,
            ProductService productService,
            SyncCursorManager syncCursorManager
    ) {
        this.inventoryTxnRepo = Objects.requireNonNull(inventoryTxnRepo);
        this.productInventoryRepo = Objects.requireNonNull(productInventoryRepo);
        this.productRepo = Objects.requireNonNull(productRepo);
        this.unitRepo = Objects.requireNonNull(unitRepo);
        this.rentalRepo = Objects.requireNonNull(rentalRepo);
        this.orderRepo = Objects.requireNonNull(orderRepo);
        this.productService = Objects.requireNonNull(productService);
        this.syncCursorManager = Objects.requireNonNull(syncCursorManager);
    }

    /**
     * Applies each filter in turn, sorts newest first with a missing createdAt last, and maps to
     * display rows. Setting both onlyDirty and onlySynced yields an empty list, since no
     * transaction is both dirty and not dirty. onlyWithUnit keeps a transaction that has either a
     * local or a server unit id.
     */
    public List<InventoryTxnReportRow> findInventoryTransactions(InventoryTxnFilter filter) {
        Objects.requireNonNull(filter, "filter must not be null");

        // findAll loads all transactions, so the cost grows with the whole table; matchesSearch
        // adds product and unit repository lookups per transaction whenever a search term is set.
        return inventoryTxnRepo.findAll().stream()
                .filter(txn -> matchesDateRange(txn.getCreatedAt(), filter.from(), filter.to()))
                .filter(txn -> matchesReason(txn.getReason(), filter.reason()))
                .filter(txn -> matchesOrigin(txn.getOrigin(), filter.origin()))
                .filter(txn -> matchesDirection(txn.getDelta(), filter.deltaDirection()))
                .filter(txn -> !filter.onlyDirty() || txn.isDirty())
                .filter(txn -> !filter.onlySynced() || !txn.isDirty())
                .filter(txn -> !filter.onlyWithUnit() || txn.getProductUnitLocalId() != null || txn.getProductUnitServerId() != null)
                .filter(txn -> matchesSearch(txn, filter.search()))
                .sorted(Comparator.comparing(InventoryTxnLocal::getCreatedAt, Comparator.nullsLast(Comparator.reverseOrder())))
                .map(this::toInventoryTxnReportRow)
                .toList();
    }

    /**
     * Delegates filtering to ProductService with the fixed sort key "Name" and keeps the returned
     * order, copying nine overview fields into each report row.
     */
    public List<InventoryBalanceReportRow> findInventorySnapshot(InventorySnapshotFilter filter) {
        Objects.requireNonNull(filter, "filter must not be null");

        List<ProductOverviewRow> overviewRows = productService.findOverviewRows(
                filter.search(),
                filter.category(),
                filter.status(),
                "Name"
        );

        return overviewRows.stream()
                .map(row -> new InventoryBalanceReportRow(
                        row.getLocalId(),
                        row.getName(),
                        row.getCategoryName(),
                        row.isSerialized(),
                        row.getQuantityTotal(),
                        row.getQuantityAvailable(),
                        row.getReservedQuantity(),
                        row.getUiRentableQuantity(),
                        row.getStatus()
                ))
                .toList();
    }

    /**
     * Collects products, units, rentals and orders that are dirty, deleted or both; an entity is
     * skipped only when both flags are false.
     */
    public List<LocalEntityHealthRow> findDirtyLocalState() {
        List<LocalEntityHealthRow> rows = new ArrayList<>();

        for (ProductLocal product : productRepo.findAll()) {
            if (!product.isDirty() && !product.isDeleted()) {
                continue;
            }
            rows.add(new LocalEntityHealthRow(
                    "Product",
                    product.getLocalId(),
                    product.getServerId(),
                    product.getName(),
                    product.isDirty(),
                    product.isDeleted(),
                    format(product.getUpdatedAt())
            ));
        }

        for (ProductUnitLocal unit : unitRepo.findAll()) {
            if (!unit.isDirty() && !unit.isDeleted()) {
                continue;
            }
            rows.add(new LocalEntityHealthRow(
                    "ProductUnit",
                    unit.getLocalId(),
                    unit.getServerId(),
                    unit.getDisplayName(),
                    unit.isDirty(),
                    unit.isDeleted(),
                    format(unit.getUpdatedAt())
            ));
        }

        // Rentals carry no name here, so their label is built from the local id.
        for (RentalLocal rental : rentalRepo.findAll()) {
            if (!rental.isDirty() && !rental.isDeleted()) {
                continue;
            }
            rows.add(new LocalEntityHealthRow(
                    "Rental",
                    rental.getLocalId(),
                    rental.getServerId(),
                    "Rental #" + rental.getLocalId(),
                    rental.isDirty(),
                    rental.isDeleted(),
                    format(rental.getUpdatedAt())
            ));
        }

        // Orders use getLocalIdValue for the id, and an order without a title is labelled "Order
        // #" plus that id.
        for (OrderLocal order : orderRepo.findAll()) {
            if (!order.isDirty() && !order.isDeleted()) {
                continue;
            }
            rows.add(new LocalEntityHealthRow(
                    "Order",
                    order.getLocalIdValue(),
                    order.getServerId(),
                    order.getTitle() != null ? order.getTitle() : "Order #" + order.getLocalIdValue(),
                    order.isDirty(),
                    order.isDeleted(),
                    format(order.getUpdatedAt())
            ));
        }

        // updatedAt holds the text from format(), so rows compare as strings. The fixed-width
        // pattern makes text order match time order, but the offset is dropped, so times in
        // different offsets compare by local clock time. A missing time appears as "-", which
        // sorts below any digit in natural order and therefore ends up last in this reversed
        // order.
        return rows.stream()
                .sorted(Comparator.comparing(
                        LocalEntityHealthRow::updatedAt,
                        Comparator.nullsLast(Comparator.reverseOrder())
                ))
                .toList();
    }

    /**
     * Sorts cursors alphabetically by scope name and formats each last sync time, showing "-" when
     * it is null.
     */
    public List<SyncCursorReportRow> findSyncCursorState() {
        List<SyncCursorReportRow> rows = syncCursorManager.findAllCursors()
                .stream()
                .sorted(Comparator.comparing(state -> state.scope().name()))
                .map(state -> new SyncCursorReportRow(
                        state.scope().name(),
                        format(state.lastSyncAt())
                ))
                .toList();

        // With no cursors stored, a single placeholder row is returned so callers always get at
        // least one row.
        if (rows.isEmpty()) {
            return List.of(new SyncCursorReportRow("LATEST", "-"));
        }

        return rows;
    }

    /**
     * Trims category names and drops null or blank ones. distinct runs on the trimmed text and is
     * case-sensitive, so "Tools" and "tools" both remain; only the final order ignores case.
     */
    public List<String> findSnapshotCategories() {
        return productRepo.findAll().stream()
                .map(ProductLocal::getCategoryName)
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(s -> !s.isBlank())
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /**
     * Writes both reports into a directory named "exports" relative to the working directory,
     * naming the files by the current time to the second. Two exports within the same second
     * produce the same names, and Files.newBufferedWriter truncates existing files by default.
     */
    public void exportCurrentReportsAsCsv(
            InventoryTxnFilter txnFilter,
            InventorySnapshotFilter snapshotFilter
    ) throws IOException {
        Objects.requireNonNull(txnFilter, "txnFilter must not be null");
        Objects.requireNonNull(snapshotFilter, "snapshotFilter must not be null");

        // Both queries run before any directory or file is created, so a query failure leaves the
        // file system untouched.
        List<InventoryTxnReportRow> txnRows = findInventoryTransactions(txnFilter);
        List<InventoryBalanceReportRow> snapshotRows = findInventorySnapshot(snapshotFilter);

        Path exportDir = Path.of("exports");
        Files.createDirectories(exportDir);

        // LocalDateTime.now uses the system default time zone.
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));

        Path txnFile = exportDir.resolve("inventory-transactions-" + timestamp + ".csv");
        Path snapshotFile = exportDir.resolve("inventory-snapshot-" + timestamp + ".csv");

        writeInventoryTransactionsCsv(txnFile, txnRows);
        writeInventorySnapshotCsv(snapshotFile, snapshotRows);
    }

    /**
     * Same as the timestamped export, but the caller chooses both paths. If both paths are the
     * same file, the snapshot overwrites the transactions.
     */
    public void exportReportsAsCsv(
            InventoryTxnFilter txnFilter,
            InventorySnapshotFilter snapshotFilter,
            Path txnFile,
            Path snapshotFile
    ) throws IOException {
        Objects.requireNonNull(txnFilter, "txnFilter must not be null");
        Objects.requireNonNull(snapshotFilter, "snapshotFilter must not be null");
        Objects.requireNonNull(txnFile, "txnFile must not be null");
        Objects.requireNonNull(snapshotFile, "snapshotFile must not be null");

        List<InventoryTxnReportRow> txnRows = findInventoryTransactions(txnFilter);
        List<InventoryBalanceReportRow> snapshotRows = findInventorySnapshot(snapshotFilter);

        // A bare file name has no parent and resolves against the working directory, so there is
        // nothing to create for it.
        if (txnFile.getParent() != null) {
            Files.createDirectories(txnFile.getParent());
        }
        if (snapshotFile.getParent() != null) {
            Files.createDirectories(snapshotFile.getParent());
        }

        writeInventoryTransactionsCsv(txnFile, txnRows);
        writeInventorySnapshotCsv(snapshotFile, snapshotRows);
    }

    /**
     * Lists raw inventory rows with the most recently updated first and missing times last,
     * resolving each product name from the local id first and the server id second.
     */
    public List<InventoryRowInspectorRow> findInventoryRows() {
        return productInventoryRepo.findAll().stream()
                .sorted(Comparator.comparing(ProductInventoryLocal::getUpdatedAt, Comparator.nullsLast(Comparator.reverseOrder())))
                .map(row -> new InventoryRowInspectorRow(
                        row.getProductLocalId(),
                        resolveProductName(row.getProductLocalId(), row.getProductServerId()),
                        row.getQuantityTotal(),
                        row.getQuantityAvailable(),
                        format(row.getUpdatedAt())
                ))
                .toList();
    }

    private void tryAddCursor(List<SyncCursorReportRow> rows, String scope, OffsetDateTime value) {
        rows.add(new SyncCursorReportRow(
                scope,
                value != null ? format(value) : "-"
        ));
    }

    /**
     * Direction is derived from the sign of delta, with zero counted as incoming: delta -3 gives
     * "OUT" and 0 gives "IN". Raw rental and unit ids are kept next to the resolved names.
     */
    private InventoryTxnReportRow toInventoryTxnReportRow(InventoryTxnLocal txn) {
        return new InventoryTxnReportRow(
                txn.getLocalId(),
                txn.getServerId(),
                format(txn.getCreatedAt()),
                resolveProductName(txn.getProductLocalId(), txn.getProductServerId()),
                resolveUnitDisplay(txn.getProductUnitLocalId(), txn.getProductUnitServerId()),
                txn.getDelta(),
                txn.getDelta() >= 0 ? "IN" : "OUT",
                txn.getReason(),
                txn.getOrigin(),
                txn.getRentalLocalId(),
                txn.getRentalServerId(),
                txn.getProductUnitLocalId(),
                txn.getProductUnitServerId(),
                txn.isDirty()
        );
    }

    /**
     * Matches when the trimmed, lowercased query is a substring of any listed field. Names, reason
     * and origin are lowercased; delta and rental ids are compared as raw text, so the query "-2"
     * matches deltas -2 and -25. Fallback labels are searchable too, so "#40" finds a transaction
     * whose product resolved to "Product #40".
     */
    private boolean matchesSearch(InventoryTxnLocal txn, String search) {
        String q = normalize(search);
        if (q.isBlank()) {
            return true;
        }

        String productName = normalize(resolveProductName(txn.getProductLocalId(), txn.getProductServerId()));
        String unitDisplay = normalize(resolveUnitDisplay(txn.getProductUnitLocalId(), txn.getProductUnitServerId()));
        String reason = normalize(txn.getReason());
        String origin = normalize(txn.getOrigin());
        String delta = String.valueOf(txn.getDelta());
        String rentalLocalId = Objects.toString(txn.getRentalLocalId(), "");
        String rentalServerId = Objects.toString(txn.getRentalServerId(), "");

        return productName.contains(q)
                || unitDisplay.contains(q)
                || reason.contains(q)
                || origin.contains(q)
                || delta.contains(q)
                || rentalLocalId.contains(q)
                || rentalServerId.contains(q);
    }

    /**
     * Both bounds are inclusive, because a value equal to from or to is neither before nor after
     * it, and OffsetDateTime compares instants across offsets. A transaction with no createdAt
     * passes only when neither bound is set.
     */
    private boolean matchesDateRange(OffsetDateTime value, OffsetDateTime from, OffsetDateTime to) {
        if (value == null) {
            return from == null && to == null;
        }
        if (from != null && value.isBefore(from)) {
            return false;
        }
        if (to != null && value.isAfter(to)) {
            return false;
        }
        return true;
    }

    /**
     * Exact, case-sensitive comparison; a null reason never matches a concrete filter value.
     */
    private boolean matchesReason(String value, String filter) {
        if (isAllFilter(filter)) {
            return true;
        }
        return Objects.equals(value, filter);
    }

    private boolean matchesOrigin(String value, String filter) {
        if (isAllFilter(filter)) {
            return true;
        }
        return Objects.equals(value, filter);
    }

    /**
     * Compares case-insensitively and counts zero as IN, which matches the direction label in
     * toInventoryTxnReportRow; any other text lets every transaction through.
     */
    private boolean matchesDirection(int delta, String filter) {
        if (isAllFilter(filter)) {
            return true;
        }
        return switch (filter.toUpperCase(Locale.ROOT)) {
            case "IN" -> delta >= 0;
            case "OUT" -> delta < 0;
            default -> true;
        };
    }

    /**
     * null, blank, or "ALLE" in any letter case all mean the filter is not applied.
     */
    private boolean isAllFilter(String value) {
        return value == null || value.isBlank() || "ALLE".equalsIgnoreCase(value);
    }

    /**
     * Prefers the local product's name. If there is no local id or the lookup finds nothing, it
     * falls back to a server-id label, then to "-". For example, local id 12 not found with server
     * id 40 gives "Product #40".
     */
    private String resolveProductName(Long productLocalId, Long productServerId) {
        if (productLocalId != null) {
            ProductLocal product = productRepo.findByLocalId(productLocalId);
            if (product != null) {
                return product.getName();
            }
        }
        return productServerId != null ? "Product #" + productServerId : "-";
    }

    /**
     * Same lookup order as resolveProductName, but the final fallback is an em dash rather than
     * "-", so a check for "-" will not match this value.
     */
    private String resolveUnitDisplay(Long productUnitLocalId, Long productUnitServerId) {
        if (productUnitLocalId != null) {
            ProductUnitLocal unit = unitRepo.findByLocalId(productUnitLocalId);
            if (unit != null) {
                return unit.getDisplayName();
            }
        }
        return productUnitServerId != null ? "Unit #" + productUnitServerId : "—";
    }

    private String format(OffsetDateTime value) {
        return value != null ? value.format(TS_FORMAT) : "-";
    }

    /**
     * Maps null to an empty string so search comparisons never need a null check.
     */
    private String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Writes an unquoted header and then one line per row with every value quoted. The column
     * order must stay aligned with the header. newLine uses the platform line separator, and the
     * text is UTF-8.
     */
    private void writeInventoryTransactionsCsv(Path file, List<InventoryTxnReportRow> rows) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            writer.write(csvRow(
                    "local_id",
                    "server_id",
                    "created_at",
                    "product",
                    "unit",
                    "delta",
                    "direction",
                    "reason",
                    "origin",
                    "rental_local_id",
                    "rental_server_id",
                    "product_unit_local_id",
                    "product_unit_server_id",
                    "dirty"
            ));
            writer.newLine();

            for (InventoryTxnReportRow row : rows) {
                writer.write(csvRow(
                        csvValue(row.localId()),
                        csvValue(row.serverId()),
                        csvValue(row.createdAt()),
                        csvValue(row.productName()),
                        csvValue(row.unitDisplay()),
                        csvValue(row.delta()),
                        csvValue(row.direction()),
                        csvValue(row.reason()),
                        csvValue(row.origin()),
                        csvValue(row.rentalLocalId()),
                        csvValue(row.rentalServerId()),
                        csvValue(row.productUnitLocalId()),
                        csvValue(row.productUnitServerId()),
                        csvValue(row.dirty())
                ));
                writer.newLine();
            }
        }
    }

    /**
     * Same layout as the transaction CSV, with nine columns taken from the snapshot rows.
     */
    private void writeInventorySnapshotCsv(Path file, List<InventoryBalanceReportRow> rows) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            writer.write(csvRow(
                    "product_local_id",
                    "product_name",
                    "category_name",
                    "serialized",
                    "total",
                    "available",
                    "reserved",
                    "ui_rentable",
                    "status"
            ));
            writer.newLine();

            for (InventoryBalanceReportRow row : rows) {
                writer.write(csvRow(
                        csvValue(row.productLocalId()),
                        csvValue(row.productName()),
                        csvValue(row.categoryName()),
                        csvValue(row.serialized()),
                        csvValue(row.total()),
                        csvValue(row.available()),
                        csvValue(row.reserved()),
                        csvValue(row.uiRentable()),
                        csvValue(row.status())
                ));
                writer.newLine();
            }
        }
    }

    /**
     * Joins without any quoting of its own, so data values must already have passed through
     * csvValue; the header names contain no commas or quotes.
     */
    private String csvRow(String... values) {
        return String.join(",", values);
    }

    /**
     * Quotes every value, numbers and booleans included, and doubles embedded quotes, so 5" pipe
     * becomes "5"" pipe". A null becomes an empty quoted field.
     */
    private String csvValue(Object value) {
        if (value == null) {
            return "\"\"";
        }
        String text = String.valueOf(value);
        String escaped = text.replace("\"", "\"\"");
        return "\"" + escaped + "\"";
    }

    /**
     * Sums only outgoing quantities, using the absolute value of negative deltas per resolved
     * product name, so deltas -3 and -2 give 5. Grouping by name merges distinct products that
     * share a name or the same server-id label. Entries named "-" (no product id at all) are
     * dropped. Ties in quantity keep the map's unspecified order before the limit applies.
     */
    public List<DashboardProductMovementRow> findTopMovedProducts(int limit) {
        if (limit <= 0) {
            return List.of();
        }

        return inventoryTxnRepo.findAll().stream()
                .filter(txn -> txn.getDelta() < 0)
                .collect(Collectors.groupingBy(
                        txn -> resolveProductName(txn.getProductLocalId(), txn.getProductServerId()),
                        Collectors.summingInt(txn -> Math.abs(txn.getDelta()))
                ))
                .entrySet()
                .stream()
                .filter(entry -> entry.getKey() != null && !entry.getKey().isBlank() && !"-".equals(entry.getKey()))
                .map(entry -> new DashboardProductMovementRow(entry.getKey(), entry.getValue()))
                .sorted(Comparator.comparingInt(DashboardProductMovementRow::quantity).reversed())
                .limit(limit)
                .toList();
    }

    /**
     * Uses a fixed query: no search, every category, and status "ACTIVE". A product is flagged
     * when its available or UI-rentable quantity is at or below zero, but the row reports
     * available and total. Results are re-sorted by name ignoring case and capped at limit; a
     * non-positive limit returns an empty list.
     */
    public List<DashboardInventoryWarningRow> findInventoryWarnings(int limit) {
        if (limit <= 0) {
            return List.of();
        }

        return productService.findOverviewRows("", "ALLE", "ACTIVE", "Name").stream()
                .filter(row ->
                        row.getQuantityAvailable() <= 0
                                || row.getUiRentableQuantity() <= 0
                )
                .map(row -> new DashboardInventoryWarningRow(
                        row.getName(),
                        row.getQuantityAvailable(),
                        row.getQuantityTotal()
                ))
                .sorted(Comparator.comparing(DashboardInventoryWarningRow::productName, String.CASE_INSENSITIVE_ORDER))
                .limit(limit)
                .toList();
    }

    // =====================================================================
    // RECORDS
    // =====================================================================

    public record InventoryTxnFilter(
            String search,
            OffsetDateTime from,
            OffsetDateTime to,
            String reason,
            String origin,
            String deltaDirection,
            boolean onlyDirty,
            boolean onlySynced,
            boolean onlyWithUnit
    ) {
        /**
         * An empty search, no date bounds, "ALLE" for reason, origin and direction, and no flags
         * match every transaction, including those without a createdAt.
         */
        public static InventoryTxnFilter defaults() {
            return new InventoryTxnFilter(
                    "",
                    null,
                    null,
                    "ALLE",
                    "ALLE",
                    "ALLE",
                    false,
                    false,
                    false
            );
        }
    }

    /**
     * All three values are passed unchanged to ProductService.findOverviewRows, which decides how
     * to interpret them.
     */
    public record InventorySnapshotFilter(
            String search,
            String category,
            String status
    ) {
        /**
         * Passes "ALLE" for category and status, the same category marker findInventoryWarnings
         * uses.
         */
        public static InventorySnapshotFilter defaults() {
            return new InventorySnapshotFilter(
                    "",
                    "ALLE",
                    "ALLE"
            );
        }
    }

    /**
     * One row per stored inventory record; updatedAt is already formatted for display, with "-"
     * when missing.
     */
    public record InventoryRowInspectorRow(
            Long productLocalId,
            String productName,
            int total,
            int available,
            String updatedAt
    ) {}

    /**
     * quantity is the summed absolute size of a product's outgoing deltas.
     */
    public record DashboardProductMovementRow(
            String productName,
            int quantity
    ) {}

    /**
     * available and total are copied from the product overview row that triggered the warning.
     */
    public record DashboardInventoryWarningRow(
            String productName,
            int available,
            int total
    ) {}
}
