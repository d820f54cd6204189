/*
 * Drives a JavaFX reports screen that shows inventory transactions, an inventory balance snapshot
 * and three inspector tables, all read from ReportService. initialize binds the table columns and
 * fills the fixed filter choices before any service exists. setReportService then adds snapshot
 * categories and loads every table. After that, each filter change reloads its own table; the two
 * search fields wait for a short debounce pause first. Every read or export goes through
 * ReportService, using filter records built from the current control values, and failures appear
 * as modal alert dialogs instead of being thrown.
 */
package at.ralrimex.ui.controllers.report;

import at.ralrimex.core.models.ui.report.InventoryBalanceReportRow;
import at.ralrimex.core.models.ui.report.InventoryTxnReportRow;
import at.ralrimex.core.models.ui.report.LocalEntityHealthRow;
import at.ralrimex.core.models.ui.report.SyncCursorReportRow;
import at.ralrimex.core.services.ReportService;
import at.ralrimex.ui.nav.AppRouter;
import at.ralrimex.ui.nav.Navigable;
import at.ralrimex.ui.utils.DialogUtils;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;

import javafx.animation.PauseTransition;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.Duration;

public class ReportsController implements Navigable {

    private AppRouter router;
    /**
     * Stays null until setReportService runs; the *Safe loaders and requireInjected test this
     * field to tell whether the controller is ready.
     */
    private ReportService reportService;
    /**
     * Each keystroke restarts this pause, so typing five characters quickly causes one transaction
     * reload, 350 ms after the last key, instead of five.
     */
    private final PauseTransition txnFilterDebounce = new PauseTransition(Duration.millis(350));
    /**
     * Same debounce for the snapshot search field, with a slightly shorter 300 ms delay.
     */
    private final PauseTransition snapshotFilterDebounce = new PauseTransition(Duration.millis(300));

    // --- Transactions UI ---
    @FXML private Label inventoryTxnCountLabel;
    /**
     * Both count labels are written after every load without a null check, so loadTransactions and
     * loadSnapshots need them injected.
     */
    @FXML private Label snapshotCountLabel;

    @FXML private TextField txnSearchField;
    @FXML private DatePicker txnFromDatePicker;
    @FXML private DatePicker txnToDatePicker;
    @FXML private ComboBox<String> txnReasonComboBox;
    @FXML private ComboBox<String> txnOriginComboBox;
    @FXML private ComboBox<String> txnDeltaDirectionComboBox;
    @FXML private CheckBox txnOnlyDirtyCheckBox;
    @FXML private CheckBox txnOnlySyncedCheckBox;
    @FXML private CheckBox txnOnlyWithUnitCheckBox;

    /**
     * loadTransactions uses this table without a null check, while setupTxnTable returns early
     * when it is missing.
     */
    @FXML private TableView<InventoryTxnReportRow> txnTable;
    @FXML private TableColumn<InventoryTxnReportRow, Long> colTxnLocalId;
    @FXML private TableColumn<InventoryTxnReportRow, Long> colTxnServerId;
    @FXML private TableColumn<InventoryTxnReportRow, String> colTxnCreatedAt;
    @FXML private TableColumn<InventoryTxnReportRow, String> colTxnProduct;
    @FXML private TableColumn<InventoryTxnReportRow, String> colTxnUnit;
    @FXML private TableColumn<InventoryTxnReportRow, Integer> colTxnDelta;
    @FXML private TableColumn<InventoryTxnReportRow, String> colTxnDirection;
    @FXML private TableColumn<InventoryTxnReportRow, String> colTxnReason;
    @FXML private TableColumn<InventoryTxnReportRow, String> colTxnOrigin;
    @FXML private TableColumn<InventoryTxnReportRow, Long> colTxnRentalLocalId;
    @FXML private TableColumn<InventoryTxnReportRow, Long> colTxnRentalServerId;
    @FXML private TableColumn<InventoryTxnReportRow, Long> colTxnUnitLocalId;
    @FXML private TableColumn<InventoryTxnReportRow, Long> colTxnUnitServerId;
    @FXML private TableColumn<InventoryTxnReportRow, Boolean> colTxnDirty;

    // --- Snapshot UI ---
    @FXML private TextField snapshotSearchField;
    @FXML private ComboBox<String> snapshotCategoryComboBox;
    @FXML private ComboBox<String> snapshotStatusComboBox;

    @FXML private TableView<InventoryBalanceReportRow> snapshotTable;
    @FXML private TableColumn<InventoryBalanceReportRow, Long> colSnapshotProductId;
    @FXML private TableColumn<InventoryBalanceReportRow, String> colSnapshotProduct;
    @FXML private TableColumn<InventoryBalanceReportRow, String> colSnapshotCategory;
    @FXML private TableColumn<InventoryBalanceReportRow, Boolean> colSnapshotSerialized;
    @FXML private TableColumn<InventoryBalanceReportRow, Integer> colSnapshotTotal;
    @FXML private TableColumn<InventoryBalanceReportRow, Integer> colSnapshotAvailable;
    @FXML private TableColumn<InventoryBalanceReportRow, Integer> colSnapshotReserved;
    @FXML private TableColumn<InventoryBalanceReportRow, Integer> colSnapshotUiRentable;
    @FXML private TableColumn<InventoryBalanceReportRow, String> colSnapshotStatus;

    // --- Real data inspectors ---
    @FXML private TableView<LocalEntityHealthRow> dirtyStateTable;
    @FXML private TableColumn<LocalEntityHealthRow, String> colDirtyEntityType;
    @FXML private TableColumn<LocalEntityHealthRow, Long> colDirtyLocalId;
    @FXML private TableColumn<LocalEntityHealthRow, Long> colDirtyServerId;
    @FXML private TableColumn<LocalEntityHealthRow, String> colDirtyDisplay;
    @FXML private TableColumn<LocalEntityHealthRow, Boolean> colDirtyFlag;
    @FXML private TableColumn<LocalEntityHealthRow, Boolean> colDeletedFlag;
    @FXML private TableColumn<LocalEntityHealthRow, String> colDirtyUpdatedAt;

    @FXML private TableView<SyncCursorReportRow> syncCursorTable;
    @FXML private TableColumn<SyncCursorReportRow, String> colCursorScope;
    @FXML private TableColumn<SyncCursorReportRow, String> colCursorValue;

    /**
     * Rows for this table come straight from ReportService.findInventoryRows as the service's
     * nested row type, not a separate report model.
     */
    @FXML private TableView<ReportService.InventoryRowInspectorRow> inventoryRowsTable;
    @FXML private TableColumn<ReportService.InventoryRowInspectorRow, Long> colInvRowProductId;
    @FXML private TableColumn<ReportService.InventoryRowInspectorRow, String> colInvRowProductName;
    @FXML private TableColumn<ReportService.InventoryRowInspectorRow, Integer> colInvRowTotal;
    @FXML private TableColumn<ReportService.InventoryRowInspectorRow, Integer> colInvRowAvailable;
    @FXML private TableColumn<ReportService.InventoryRowInspectorRow, String> colInvRowUpdatedAt;

    @Override
    public void setRouter(AppRouter router) {
        this.router = router;
    }

    /**
     * Must run after FXML loading, because it needs initialize to have bound the tables.
     * setupSnapshotFilters is repeated because its first call in initialize had no service and
     * could only add "ALLE". Calling this again resets both snapshot filter selections to "ALLE"
     * and reloads all tables.
     */
    public void setReportService(ReportService reportService) {
        this.reportService = Objects.requireNonNull(reportService);
        setupSnapshotFilters();
        loadAllSafe();
    }

    /**
     * The two filter setups select "ALLE" before setupAutoRefreshBindings attaches its listeners,
     * so those first selections do not start a reload. At this point reportService is still null,
     * so a reload would do nothing anyway.
     */
    @FXML
    private void initialize() {
        setupTxnFilters();
        setupSnapshotFilters();
        setupTxnTable();
        setupSnapshotTable();
        setupDirtyStateTable();
        setupSyncCursorTable();
        setupInventoryRowsTable();
        setupAutoRefreshBindings();
    }

    /**
     * Text fields restart a debounce timer, while combo boxes, check boxes and date pickers reload
     * at once. A reset that changes several controls therefore starts several reloads. Clearing a
     * non-empty search field also starts the timer, which reloads once more after the delay.
     */
    private void setupAutoRefreshBindings() {
        // The pauses run their finish handlers on the JavaFX thread, so the loaders here can
        // update tables directly.
        txnFilterDebounce.setOnFinished(e -> loadTransactionsSafe());
        snapshotFilterDebounce.setOnFinished(e -> loadSnapshotsSafe());

        if (txnSearchField != null) {
            // playFromStart restarts a pause that is already running instead of queuing a second
            // one.
            txnSearchField.textProperty().addListener((obs, oldVal, newVal) -> txnFilterDebounce.playFromStart());
        }

        if (txnReasonComboBox != null) {
            // A new reason choice reloads right away without the debounce, because it is a single
            // discrete change.
            txnReasonComboBox.valueProperty().addListener((obs, oldVal, newVal) -> loadTransactionsSafe());
        }
        if (txnOriginComboBox != null) {
            txnOriginComboBox.valueProperty().addListener((obs, oldVal, newVal) -> loadTransactionsSafe());
        }
        if (txnDeltaDirectionComboBox != null) {
            txnDeltaDirectionComboBox.valueProperty().addListener((obs, oldVal, newVal) -> loadTransactionsSafe());
        }

        if (txnOnlyDirtyCheckBox != null) {
            txnOnlyDirtyCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> loadTransactionsSafe());
        }
        if (txnOnlySyncedCheckBox != null) {
            txnOnlySyncedCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> loadTransactionsSafe());
        }
        if (txnOnlyWithUnitCheckBox != null) {
            txnOnlyWithUnitCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> loadTransactionsSafe());
        }

        if (txnFromDatePicker != null) {
            // Both date pickers reload immediately; buildTxnFilter turns them into UTC start and
            // end bounds.
            txnFromDatePicker.valueProperty().addListener((obs, oldVal, newVal) -> loadTransactionsSafe());
        }
        if (txnToDatePicker != null) {
            txnToDatePicker.valueProperty().addListener((obs, oldVal, newVal) -> loadTransactionsSafe());
        }

        if (snapshotSearchField != null) {
            // Only the free-text snapshot search is debounced; the category and status combos
            // below reload immediately.
            snapshotSearchField.textProperty().addListener((obs, oldVal, newVal) -> snapshotFilterDebounce.playFromStart());
        }
        if (snapshotCategoryComboBox != null) {
            snapshotCategoryComboBox.valueProperty().addListener((obs, oldVal, newVal) -> loadSnapshotsSafe());
        }
        if (snapshotStatusComboBox != null) {
            snapshotStatusComboBox.valueProperty().addListener((obs, oldVal, newVal) -> loadSnapshotsSafe());
        }
    }

    /**
     * Listeners can fire before the service is injected, so a missing service is a silent no-op
     * here rather than an error. Any other failure becomes an error dialog.
     */
    private void loadTransactionsSafe() {
        if (reportService == null) return;
        try {
            loadTransactions();
        } catch (Exception e) {
            showError("Transaktionen konnten nicht geladen werden.", e);
        }
    }

    /**
     * Same guard-and-dialog pattern as loadTransactionsSafe, applied to the snapshot table.
     */
    private void loadSnapshotsSafe() {
        if (reportService == null) return;
        try {
            loadSnapshots();
        } catch (Exception e) {
            showError("Snapshots konnten nicht geladen werden.", e);
        }
    }

    /**
     * "ALLE" heads each list and is the same string selectedOrDefault falls back to, so "no
     * choice" and "ALLE" reach ReportService in the same form.
     */
    private void setupTxnFilters() {
        if (txnReasonComboBox != null) {
            txnReasonComboBox.getItems().setAll(
                    "ALLE",
                    "CHECKOUT",
                    "RETURN_LINE_UI",
                    "RETURN_RENTAL_UI",
                    "ADD_LINE",
                    "REMOVE_LINE",
                    "INCREASE_LINE_QTY",
                    "DECREASE_LINE_QTY",
                    "ORDER_CONVERSION",
                    "UNIT_CREATE",
                    "UNIT_DELETE",
                    "UNIT_DELETE_LOCAL_ONLY",
                    "INIT_SEED",
                    "MANUAL_ADJUSTMENT"
            );
            // Starting with "ALLE" selected keeps the combo value non-null from the first load
            // onward.
            txnReasonComboBox.getSelectionModel().select("ALLE");
        }

        if (txnOriginComboBox != null) {
            txnOriginComboBox.getItems().setAll(
                    "ALLE",
                    "CLIENT_PROJECTION",
                    "CLIENT_STRUCTURAL",
                    "SERVER"
            );
            txnOriginComboBox.getSelectionModel().select("ALLE");
        }

        if (txnDeltaDirectionComboBox != null) {
            txnDeltaDirectionComboBox.getItems().setAll("ALLE", "IN", "OUT");
            txnDeltaDirectionComboBox.getSelectionModel().select("ALLE");
        }
    }

    /**
     * items.setAll("ALLE") replaces the list, so calling this twice does not duplicate categories.
     * Service categories are only appended when the service is already present.
     */
    private void setupSnapshotFilters() {
        if (snapshotCategoryComboBox != null) {
            snapshotCategoryComboBox.getItems().setAll("ALLE");
            if (reportService != null) {
                snapshotCategoryComboBox.getItems().addAll(reportService.findSnapshotCategories());
            }
            snapshotCategoryComboBox.getSelectionModel().select("ALLE");
        }

        if (snapshotStatusComboBox != null) {
            snapshotStatusComboBox.getItems().setAll("ALLE", "ACTIVE", "INACTIVE", "BLOCKED", "DELETED");
            snapshotStatusComboBox.getSelectionModel().select("ALLE");
        }
    }

    /**
     * Only the table is null-checked, so every transaction column is expected to exist whenever
     * the table does. Each cell value is a one-off read-only wrapper around a record accessor;
     * cells change only when loadTransactions replaces the rows.
     */
    private void setupTxnTable() {
        if (txnTable == null) return;

        colTxnLocalId.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().localId()));
        colTxnServerId.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().serverId()));
        colTxnCreatedAt.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().createdAt()));
        colTxnProduct.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().productName()));
        colTxnUnit.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().unitDisplay()));
        colTxnDelta.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().delta()));
        colTxnDirection.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().direction()));
        colTxnReason.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().reason()));
        colTxnOrigin.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().origin()));
        colTxnRentalLocalId.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().rentalLocalId()));
        colTxnRentalServerId.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().rentalServerId()));
        colTxnUnitLocalId.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().productUnitLocalId()));
        colTxnUnitServerId.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().productUnitServerId()));
        colTxnDirty.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().dirty()));

        // Only Boolean and id columns get custom cell factories; the other columns use the default
        // cell text.
        configureBooleanColumn(colTxnDirty);
        configureCompactLongColumn(colTxnLocalId);
        configureCompactLongColumn(colTxnServerId);
        configureCompactLongColumn(colTxnRentalLocalId);
        configureCompactLongColumn(colTxnRentalServerId);
        configureCompactLongColumn(colTxnUnitLocalId);
        configureCompactLongColumn(colTxnUnitServerId);

        // Fixed preferred widths set here override any widths given in the FXML.
        colTxnLocalId.setPrefWidth(70);
        colTxnServerId.setPrefWidth(70);
        colTxnCreatedAt.setPrefWidth(150);
        colTxnProduct.setPrefWidth(220);
        colTxnUnit.setPrefWidth(140);
        colTxnDelta.setPrefWidth(65);
        colTxnDirection.setPrefWidth(55);
        colTxnReason.setPrefWidth(120);
        colTxnOrigin.setPrefWidth(120);
        colTxnRentalLocalId.setPrefWidth(85);
        colTxnRentalServerId.setPrefWidth(85);
        colTxnUnitLocalId.setPrefWidth(80);
        colTxnUnitServerId.setPrefWidth(80);
        colTxnDirty.setPrefWidth(60);
    }

    /**
     * Follows the same binding pattern as setupTxnTable, but for balance rows: the product id is
     * compact and the serialized flag is shown as Ja/Nein.
     */
    private void setupSnapshotTable() {
        if (snapshotTable == null) return;

        colSnapshotProductId.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().productLocalId()));
        colSnapshotProduct.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().productName()));
        colSnapshotCategory.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().categoryName()));
        colSnapshotSerialized.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().serialized()));
        colSnapshotTotal.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().total()));
        colSnapshotAvailable.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().available()));
        colSnapshotReserved.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().reserved()));
        colSnapshotUiRentable.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().uiRentable()));
        colSnapshotStatus.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().status()));

        configureBooleanColumn(colSnapshotSerialized);
        configureCompactLongColumn(colSnapshotProductId);

        colSnapshotProductId.setPrefWidth(75);
        colSnapshotProduct.setPrefWidth(220);
        colSnapshotCategory.setPrefWidth(150);
        colSnapshotSerialized.setPrefWidth(75);
        colSnapshotTotal.setPrefWidth(70);
        colSnapshotAvailable.setPrefWidth(95);
        colSnapshotReserved.setPrefWidth(85);
        colSnapshotUiRentable.setPrefWidth(95);
        colSnapshotStatus.setPrefWidth(100);
    }

    /**
     * The dirty and deleted flags both use Ja/Nein cells, and both ids show a dash when they have
     * no value.
     */
    private void setupDirtyStateTable() {
        if (dirtyStateTable == null) return;

        colDirtyEntityType.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().entityType()));
        colDirtyLocalId.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().localId()));
        colDirtyServerId.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().serverId()));
        colDirtyDisplay.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().label()));
        colDirtyFlag.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().dirty()));
        colDeletedFlag.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().deleted()));
        colDirtyUpdatedAt.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().updatedAt()));

        configureBooleanColumn(colDirtyFlag);
        configureBooleanColumn(colDeletedFlag);
        configureCompactLongColumn(colDirtyLocalId);
        configureCompactLongColumn(colDirtyServerId);

        colDirtyEntityType.setPrefWidth(120);
        colDirtyLocalId.setPrefWidth(80);
        colDirtyServerId.setPrefWidth(80);
        colDirtyDisplay.setPrefWidth(220);
        colDirtyFlag.setPrefWidth(60);
        colDeletedFlag.setPrefWidth(70);
        colDirtyUpdatedAt.setPrefWidth(150);
    }

    /**
     * The sync cursor columns are plain strings, so no custom cell factory is set.
     */
    private void setupSyncCursorTable() {
        if (syncCursorTable == null) return;

        colCursorScope.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().scope()));
        colCursorValue.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().cursorValue()));

        colCursorScope.setPrefWidth(160);
        colCursorValue.setPrefWidth(240);
    }

    /**
     * Unlike the other setups, each column is checked on its own, so this table can be declared in
     * FXML with any subset of these columns.
     */
    private void setupInventoryRowsTable() {
        if (inventoryRowsTable == null) return;

        if (colInvRowProductId != null) {
            colInvRowProductId.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().productLocalId()));
            configureCompactLongColumn(colInvRowProductId);
            colInvRowProductId.setPrefWidth(90);
        }

        if (colInvRowProductName != null) {
            colInvRowProductName.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().productName()));
            colInvRowProductName.setPrefWidth(220);
        }

        if (colInvRowTotal != null) {
            colInvRowTotal.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().total()));
            colInvRowTotal.setPrefWidth(80);
        }

        if (colInvRowAvailable != null) {
            colInvRowAvailable.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().available()));
            colInvRowAvailable.setPrefWidth(90);
        }

        if (colInvRowUpdatedAt != null) {
            colInvRowUpdatedAt.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().updatedAt()));
            colInvRowUpdatedAt.setPrefWidth(150);
        }
    }

    /**
     * requireInjected sits outside the try block, so a missing service throws
     * IllegalStateException to the FXML event dispatch instead of showing a dialog.
     */
    @FXML
    public void onRefresh() {
        requireInjected();
        try {
            loadAll();
        } catch (Exception e) {
            showError("Berichte konnten nicht geladen werden.", e);
        }
    }

    /**
     * Asks for two target files one after the other and then lets ReportService write both CSVs.
     * The exports use the current filter controls, not the rows already shown in the tables.
     */
    @FXML
    public void onExportCsv() {
        requireInjected();
        try {
            // With no table or scene there is no owner window, and the file dialogs open without a
            // parent.
            Window owner = txnTable != null && txnTable.getScene() != null
                    ? txnTable.getScene().getWindow()
                    : null;

            // Both default file names share this one timestamp, so the two files from one export
            // can be matched by name.
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));

            File txnTarget = chooseCsvTarget(
                    owner,
                    "Inventory Transactions exportieren",
                    "inventory-transactions-" + timestamp + ".csv"
            );
            // Cancelling the first dialog ends the export quietly, and the second dialog is never
            // shown.
            if (txnTarget == null) {
                return;
            }

            File snapshotTarget = chooseCsvTarget(
                    owner,
                    "Inventory Snapshot exportieren",
                    "inventory-snapshot-" + timestamp + ".csv"
            );
            if (snapshotTarget == null) {
                return;
            }

            // Both filters are built fresh here, so a search typed within the debounce delay is
            // already included even if the table has not reloaded yet.
            reportService.exportReportsAsCsv(
                    buildTxnFilter(),
                    buildSnapshotFilter(),
                    txnTarget.toPath(),
                    snapshotTarget.toPath()
            );

            showInfo("CSV-Export abgeschlossen.\n\nTransactions:\n" + txnTarget.getAbsolutePath()
                    + "\n\nSnapshot:\n" + snapshotTarget.getAbsolutePath());
        } catch (Exception e) {
            showError("CSV-Export fehlgeschlagen.", e);
        }
    }

    /**
     * showSaveDialog returns null when the user cancels, and onExportCsv treats that null as an
     * abort.
     */
    private File chooseCsvTarget(Window owner, String title, String initialFileName) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        chooser.setInitialFileName(initialFileName);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV-Dateien", "*.csv"));
        return chooser.showSaveDialog(owner);
    }

    /**
     * Bypasses the debounce and reloads right away with the current filter values.
     */
    @FXML
    public void onApplyTxnFilters() {
        requireInjected();
        try {
            loadTransactions();
        } catch (Exception e) {
            showError("Transaktionen konnten nicht gefiltert werden.", e);
        }
    }

    /**
     * The reset itself already fires listener reloads; the explicit load afterwards makes sure the
     * final state is applied even when no control value actually changed.
     */
    @FXML
    public void onResetTxnFilters() {
        requireInjected();
        try {
            resetTransactionFiltersUi();
            loadTransactions();
        } catch (Exception e) {
            showError("Transaktionsfilter konnten nicht zurückgesetzt werden.", e);
        }
    }

    @FXML
    public void onApplySnapshotFilters() {
        requireInjected();
        try {
            loadSnapshots();
        } catch (Exception e) {
            showError("Snapshots konnten nicht gefiltert werden.", e);
        }
    }

    /**
     * Same reset-then-load order as the transaction reset, for the snapshot filters.
     */
    @FXML
    public void onResetSnapshotFilters() {
        requireInjected();
        try {
            resetSnapshotFiltersUi();
            loadSnapshots();
        } catch (Exception e) {
            showError("Snapshot-Filter konnten nicht zurückgesetzt werden.", e);
        }
    }

    /**
     * Used by setReportService so that an error during the first load appears as a dialog and does
     * not propagate to the caller that injected the service.
     */
    private void loadAllSafe() {
        if (reportService == null) return;
        try {
            loadAll();
        } catch (Exception e) {
            showError("Berichte konnten nicht geladen werden.", e);
        }
    }

    /**
     * The loads run in order with no error handling in between, so a failure in transactions skips
     * the snapshot and inspector loads for this call.
     */
    private void loadAll() {
        loadTransactions();
        loadSnapshots();
        loadInspector();
    }

    /**
     * items.setAll replaces every row at once, and the label shows the count of the returned list,
     * for example "0" when nothing matches.
     */
    private void loadTransactions() {
        List<InventoryTxnReportRow> rows = reportService.findInventoryTransactions(buildTxnFilter());
        txnTable.getItems().setAll(rows);
        inventoryTxnCountLabel.setText(String.valueOf(rows.size()));
    }

    private void loadSnapshots() {
        List<InventoryBalanceReportRow> rows = reportService.findInventorySnapshot(buildSnapshotFilter());
        snapshotTable.getItems().setAll(rows);
        snapshotCountLabel.setText(String.valueOf(rows.size()));
    }

    /**
     * Each inspector table is optional, and a missing one skips its service query as well.
     */
    private void loadInspector() {
        if (dirtyStateTable != null) {
            dirtyStateTable.getItems().setAll(reportService.findDirtyLocalState());
        }
        if (syncCursorTable != null) {
            syncCursorTable.getItems().setAll(reportService.findSyncCursorState());
        }
        if (inventoryRowsTable != null) {
            inventoryRowsTable.getItems().setAll(reportService.findInventoryRows());
        }
    }

    /**
     * An empty date picker gives a null bound, so only the bounds the user set limit the range.
     */
    private ReportService.InventoryTxnFilter buildTxnFilter() {
        return new ReportService.InventoryTxnFilter(
                value(txnSearchField),
                startOfDay(txnFromDatePicker),
                endOfDay(txnToDatePicker),
                selectedOrDefault(txnReasonComboBox, "ALLE"),
                selectedOrDefault(txnOriginComboBox, "ALLE"),
                selectedOrDefault(txnDeltaDirectionComboBox, "ALLE"),
                isChecked(txnOnlyDirtyCheckBox),
                isChecked(txnOnlySyncedCheckBox),
                isChecked(txnOnlyWithUnitCheckBox)
        );
    }

    private ReportService.InventorySnapshotFilter buildSnapshotFilter() {
        return new ReportService.InventorySnapshotFilter(
                value(snapshotSearchField),
                selectedOrDefault(snapshotCategoryComboBox, "ALLE"),
                selectedOrDefault(snapshotStatusComboBox, "ALLE")
        );
    }

    /**
     * Each control is set to the same neutral value it has after setupTxnFilters: empty text, no
     * dates, "ALLE" and unchecked boxes.
     */
    private void resetTransactionFiltersUi() {
        if (txnSearchField != null) txnSearchField.clear();
        if (txnFromDatePicker != null) txnFromDatePicker.setValue(null);
        if (txnToDatePicker != null) txnToDatePicker.setValue(null);
        if (txnReasonComboBox != null) txnReasonComboBox.getSelectionModel().select("ALLE");
        if (txnOriginComboBox != null) txnOriginComboBox.getSelectionModel().select("ALLE");
        if (txnDeltaDirectionComboBox != null) txnDeltaDirectionComboBox.getSelectionModel().select("ALLE");
        if (txnOnlyDirtyCheckBox != null) txnOnlyDirtyCheckBox.setSelected(false);
        if (txnOnlySyncedCheckBox != null) txnOnlySyncedCheckBox.setSelected(false);
        if (txnOnlyWithUnitCheckBox != null) txnOnlyWithUnitCheckBox.setSelected(false);
    }

    private void resetSnapshotFiltersUi() {
        if (snapshotSearchField != null) snapshotSearchField.clear();
        if (snapshotCategoryComboBox != null) snapshotCategoryComboBox.getSelectionModel().select("ALLE");
        if (snapshotStatusComboBox != null) snapshotStatusComboBox.getSelectionModel().select("ALLE");
    }

    /**
     * Throws instead of returning so that the button handlers stop before touching a null service.
     */
    private void requireInjected() {
        if (reportService == null) {
            throw new IllegalStateException("ReportService not injected.");
        }
    }

    /**
     * A missing field or null text gives ""; otherwise the text is trimmed, so "  drill " is sent
     * as "drill".
     */
    private String value(TextField field) {
        return field != null && field.getText() != null ? field.getText().trim() : "";
    }

    private boolean isChecked(CheckBox checkBox) {
        return checkBox != null && checkBox.isSelected();
    }

    /**
     * A null, empty or whitespace-only value falls back, so a combo whose value is "  " is sent as
     * "ALLE", just like one with no selection.
     */
    private String selectedOrDefault(ComboBox<String> comboBox, String fallback) {
        if (comboBox == null || comboBox.getValue() == null || comboBox.getValue().isBlank()) {
            return fallback;
        }
        return comboBox.getValue();
    }

    /**
     * Midnight of the chosen date is fixed to UTC, not the local time zone, so the bound does not
     * shift with the machine's zone settings.
     */
    private OffsetDateTime startOfDay(DatePicker datePicker) {
        LocalDate date = datePicker != null ? datePicker.getValue() : null;
        return date != null ? date.atStartOfDay().atOffset(ZoneOffset.UTC) : null;
    }

    /**
     * Moving to the next day's midnight and subtracting one nanosecond gives 23:59:59.999999999
     * UTC on the chosen day. Choosing the same day in both pickers therefore covers that whole
     * day, inclusive.
     */
    private OffsetDateTime endOfDay(DatePicker datePicker) {
        LocalDate date = datePicker != null ? datePicker.getValue() : null;
        return date != null ? date.plusDays(1).atStartOfDay().minusNanos(1).atOffset(ZoneOffset.UTC) : null;
    }

    /**
     * Renders true as "Ja" and false as "Nein"; a null value and empty padding rows both stay
     * blank.
     */
    private <T> void configureBooleanColumn(TableColumn<T, Boolean> column) {
        if (column == null) return;

        column.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(Boolean value, boolean empty) {
                // super.updateItem must run first so the cell's empty and item state is correct
                // before the text is set.
                super.updateItem(value, empty);
                if (empty || value == null) {
                    setText(null);
                } else {
                    setText(value ? "Ja" : "Nein");
                }
            }
        });
    }

    /**
     * Ids are written with String.valueOf, so there are no thousands separators and 12345 stays
     * "12345".
     */
    private <T> void configureCompactLongColumn(TableColumn<T, Long> column) {
        if (column == null) return;

        column.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(Long value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null) {
                    // A real row with a null id, such as a record not yet given a server id, shows
                    // a dash, while empty padding rows stay blank.
                    setText(empty ? null : "—");
                } else {
                    setText(String.valueOf(value));
                }
            }
        });
    }

    /**
     * The alert is attached to the window of txnTable so it stays in front of the reports screen.
     * showAndWait blocks until the user closes it.
     */
    private void showInfo(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setHeaderText(null);
        alert.setContentText(message);
        DialogUtils.attachOwner(alert, txnTable);
        alert.showAndWait();
    }

    /**
     * The caller's German summary becomes the header, and the exception message becomes the body.
     * Exceptions without a message, such as a plain NullPointerException, show "Unbekannter
     * Fehler" instead.
     */
    private void showError(String header, Exception e) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setHeaderText(header);
        alert.setContentText(e.getMessage() != null ? e.getMessage() : "Unbekannter Fehler");
        DialogUtils.attachOwner(alert, txnTable);
        alert.showAndWait();
    }

}
