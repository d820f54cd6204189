/*
 * Shows every rental in a paged table, filling it from the rental service once the service is
 * injected and again whenever the conflict bus reports a change. The full row list is kept in one
 * field, and the pagination's page factory slices it into pages of 20. For each page the factory
 * moves the single shared table into a new wrapper. Double-click, Enter or the menu handlers route
 * to the rental details. The row icons either check whether a return may start and then open those
 * details, or confirm a cancellation, request a sync and reload. Because setRentalService reloads
 * at once and touches the label and pagination, it must be called after FXML injection.
 */
package at.ralrimex.ui.controllers.rentals;

import at.ralrimex.core.models.RentalLocal;
import at.ralrimex.core.models.ui.RentalOverviewRow;
import at.ralrimex.core.services.RentalService;
import at.ralrimex.core.sync.event.ConflictEventBus;
import at.ralrimex.ui.nav.AppRouter;
import at.ralrimex.ui.nav.Navigable;
import at.ralrimex.ui.nav.Route;
import at.ralrimex.ui.nav.args.RentalDetailsArgs;
import at.ralrimex.ui.sync.SyncAutoTrigger;
import at.ralrimex.ui.utils.DialogUtils;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Controller für die Ausleihen-Übersicht (alle Ausleihen)
 */
public class RentalOverviewController implements ConflictEventBus.Listener, Navigable {

    // --- FXML UI Felder ---
    @FXML private TableView<RentalOverviewRow> rentalTable;
    @FXML private TableColumn<RentalOverviewRow, Long> colId;
    @FXML private TableColumn<RentalOverviewRow, String> colCustomer;
    @FXML private TableColumn<RentalOverviewRow, String> colCheckout;
    @FXML private TableColumn<RentalOverviewRow, String> colDue;
    @FXML private TableColumn<RentalOverviewRow, String> colStatus;
    /**
     * A Void column carries no value; its cells only hold the action icons and find their row
     * through the cell index.
     */
    @FXML private TableColumn<RentalOverviewRow, Void> colActions;
    /**
     * The whole RentalLocal is the cell value so the badge can read conflict state, conflict type
     * and sync error together.
     */
    @FXML private TableColumn<RentalOverviewRow, RentalLocal> colConflict;
    @FXML private Pagination pagination;
    @FXML private Label rentalCountLabel;
    @FXML private Button btnOpenReturn;

    /**
     * Used by openDetails, so it must be set before any row can be opened.
     */
    private AppRouter router;
    private RentalService rentalService;
    /**
     * Only onCancel uses it, to push a cancellation to the server right away.
     */
    private SyncAutoTrigger syncAutoTrigger;

    /**
     * Example: 45 rows give pages of 20, 20 and 5.
     */
    private static final int PAGE_SIZE = 20;

    // Alle Ausleihen inkl. Produktname (Presenter-Row).
    private List<RentalOverviewRow> filtered = new ArrayList<>();

    @Override
    public void setRouter(AppRouter router) {
        this.router = router;
    }

    public void setRentalService(RentalService service) {
        this.rentalService = Objects.requireNonNull(service);
        // Until this runs, reloadFiltered returns early and the table stays empty.
        reloadFiltered();
    }

    public void setSyncAutoTrigger(SyncAutoTrigger trigger) {
        this.syncAutoTrigger = Objects.requireNonNull(trigger);
    }

    // Initialisierung
    @FXML
    public void initialize() {
        setupTableColumns();
        installRowNavigation();

        // Buttons enabled/disabled je nach Selektion
        rentalTable.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldVal, newVal) -> updateSelectionActions());
        // Runs once at start so the return button begins disabled while nothing is selected.
        updateSelectionActions();

        // Registered before the table has a scene, so reloads can be triggered from the first
        // moment.
        ConflictEventBus.register(this);
        // Der Router ersetzt die Ansicht beim Navigieren und zeigt sie nie wieder an: dann abmelden;
        // createPage hängt die Tabelle nur kurz in eine neue Seite um: dann wieder anmelden
        rentalTable.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) ConflictEventBus.unregister(this);
            else ConflictEventBus.register(this);
        });
    }

    private void setupTableColumns() {
        // Each value is a one-off read-only wrapper around a row accessor, so cells change only
        // when new rows are put into the table.
        colId.setCellValueFactory(c ->
                new javafx.beans.property.ReadOnlyObjectWrapper<>(c.getValue().localId()));
        colCustomer.setCellValueFactory(c ->
                new javafx.beans.property.ReadOnlyObjectWrapper<>(c.getValue().customer()));
        colCheckout.setCellValueFactory(c ->
                new javafx.beans.property.ReadOnlyObjectWrapper<>(c.getValue().checkout()));
        colDue.setCellValueFactory(c ->
                new javafx.beans.property.ReadOnlyObjectWrapper<>(c.getValue().due()));
        colStatus.setCellValueFactory(c ->
                new javafx.beans.property.ReadOnlyObjectWrapper<>(c.getValue().status()));

        // The cell factories installed here change only rendering; the value factories above still
        // supply the status and customer strings.
        addActionsColumn();
        addConflictColumn();
        addStatusColumn();
        // Kundenspalte
        addCustomerColumn();
    }

    private void updateSelectionActions() {
        // The button is optional in the FXML; without it selection changes have no effect.
        if (btnOpenReturn == null) return;
        RentalOverviewRow selected = rentalTable.getSelectionModel().getSelectedItem();
        btnOpenReturn.setDisable(selected == null);
    }

    // Row Navigation

    private void installRowNavigation() {
        rentalTable.setRowFactory(tv -> {
            TableRow<RentalOverviewRow> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                // Filler rows below the data are skipped so a double-click there does nothing.
                if (row.isEmpty()) return;
                if (e.getClickCount() == 2) {
                    openDetails(row.getItem());
                }
            });
            row.setOnKeyPressed(e -> {
                switch (e.getCode()) {
                    // On an empty row the item is null, which openDetails ignores.
                    case ENTER -> openDetails(row.getItem());
                    default -> { }
                }
            });
            return row;
        });
    }

    private void openDetails(RentalOverviewRow row) {
        if (row == null) return;
        RentalLocal rental = row.source();
        // Details are addressed by the rental's local id, not its server id.
        router.go(Route.RENTAL_DETAILS, new RentalDetailsArgs(rental.getLocalId()));
    }

    // „Aktionen“ – Buttons in der Zeile
    private void addActionsColumn() {
        // Each cell builds its icons once and reuses them on every updateItem call.
        colActions.setCellFactory(col -> new TableCell<>() {
            private final ImageView returnIcon = icon("return-icon.png");
            private final ImageView cancelIcon = icon("cancel-red.png");
            private final HBox box = new HBox(10, returnIcon, cancelIcon);
            {
                returnIcon.getStyleClass().add("secondary-button");
                cancelIcon.getStyleClass().add("secondary-button");
                Tooltip.install(returnIcon, new Tooltip("Rückgabe öffnen"));
                Tooltip.install(cancelIcon, new Tooltip("Ausleihe abbrechen"));
                returnIcon.setOnMouseClicked(e -> onReturn(getRow()));
                cancelIcon.setOnMouseClicked(e -> onCancel(getRow()));

            }
            @Override protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Icons appear only on filled rows, so a click can only reach getRow with an index
                // that lies inside the current page.
                setGraphic(empty ? null : box);
            }
            private RentalOverviewRow getRow() {
                // Reads the current page's items, which createPage replaces on each page change.
                return getTableView().getItems().get(getIndex());
            }
        });
    }

    private void addStatusColumn() {
        colStatus.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String status, boolean empty) {
                super.updateItem(status, empty);
                if (empty || status == null) {
                    setText(null);
                    // Cells are reused across rows, so classes from an earlier status must be
                    // removed even when the cell becomes empty.
                    getStyleClass().removeAll("status-draft", "status-pending");
                    return;
                }
                setText(status);
                // CSS-Klassen je nach Status
                getStyleClass().removeAll("status-draft", "status-pending");
                // The match ignores case, so "Entwurf" also gets status-draft; any other status
                // gets neither class.
                if ("ENTWURF".equalsIgnoreCase(status)) getStyleClass().add("status-draft");
                if ("AUSSTEHEND".equalsIgnoreCase(status)) getStyleClass().add("status-pending");
            }
        });
    }

    private void addCustomerColumn() {
        colCustomer.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String customer, boolean empty) {
                super.updateItem(customer, empty);
                if (empty || customer == null || customer.isBlank()) {
                    // A filled row with a null or blank customer shows "-", while a filler row
                    // shows nothing.
                    setText(empty ? null : "-");
                    return;
                }
                setText(customer);
            }
        });
    }

    private void addConflictColumn() {
        colConflict.setCellValueFactory(c ->
                new javafx.beans.property.ReadOnlyObjectWrapper<>(c.getValue().source())
        );

        colConflict.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(RentalLocal rental, boolean empty) {
                super.updateItem(rental, empty);

                if (empty || rental == null) {
                    setGraphic(null);
                    return;
                }

                // NONE clears the graphic, BLOCKING shows a warning badge with details and
                // RETRYING shows a pending badge.
                switch (rental.getConflictState()) {
                    case NONE -> setGraphic(null);

                    case BLOCKING -> {
                        Label badge = new Label("⚠");
                        badge.getStyleClass().add("conflict-badge");
                        // The tooltip is the conflict type, with the sync error appended on a
                        // second line only when it is present.
                        badge.setTooltip(new Tooltip(
                                rental.getConflictType() +
                                        (rental.getSyncError() != null ? "\n" + rental.getSyncError() : "")
                        ));
                        setGraphic(badge);
                    }

                    case RETRYING -> {
                        Label badge = new Label("⏳");
                        badge.getStyleClass().add("conflict-badge-retrying");
                        badge.setTooltip(new Tooltip("Änderung wird synchronisiert…"));
                        setGraphic(badge);
                    }
                }
            }
        });
    }


    private ImageView icon(String name) {
        ImageView iv = new ImageView(new Image(
                Objects.requireNonNull(getClass().getResource("/at/ralrimex/ui/icons/" + name)).toExternalForm()));
        // A fixed 18 px width with preserved ratio scales the height to match.
        iv.setFitWidth(18);
        iv.setPreserveRatio(true);
        iv.getStyleClass().add("icon-button");
        return iv;
    }

    // Daten laden & Pagination
    public void reloadFiltered() {
        if (rentalService == null) return;

        // Alle Ausleihen laden
        this.filtered = rentalService.loadOverviewRows();
        setupPagination(); // zeige hier alle Rows als Seiten
    }

    private void setupPagination() {
        int total = filtered.size();
        rentalCountLabel.setText(total + " Ausleihen");
        // Zero rows still give one empty page; 41 rows give ceil(2.05) = 3 pages.
        int pages = Math.max(1, (int)Math.ceil(total / (double) PAGE_SIZE));

        pagination.setPageCount(pages);

        // The factory reads the field on each call, so every page shows the latest list.
        pagination.setPageFactory(pageIndex -> createPage(pageIndex));
    }

    private Parent createPage(int index) {
        // Example: page index 2 with 45 rows gives from 40 and to min(60, 45) = 45.
        int from = index * PAGE_SIZE;
        int to = Math.min(from + PAGE_SIZE, filtered.size());

        // Page-Daten in die Tabelle übernehmen
        rentalTable.getItems().setAll(filtered.subList(from, to));

        // A node has a single parent, so adding the table here detaches it from the previous
        // page's wrapper.
        VBox wrapper = new VBox(rentalTable);
        wrapper.setFillWidth(true);
        return wrapper;
    }

    // Aktionen
    private void onReturn(RentalOverviewRow row) {
        if (row == null) return;

        RentalLocal rental = row.source();

        try {
            // Drafts and rentals without a server id cannot be returned, so only a notice is
            // shown.
            if (rental.isDraft() || rental.getServerId() == null) {
                showInfo("Diese Ausleihe ist noch nicht synchronisiert; Rückgabe erst nach Sync möglich.");
                return;
            }

            // A rental not yet due needs confirmation; closing the dialog yields CANCEL and stops
            // the action.
            if (rentalService.isNotYetDue(rental, OffsetDateTime.now())) {
                Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
                confirm.setHeaderText("Rückgabe zu früh");
                confirm.setContentText("Diese Ausleihe wirklich zurückgeben?");
                DialogUtils.attachOwner(confirm, rentalTable);
                if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
            }

            // No return is recorded here; the details view is opened just as a double-click would.
            openDetails(row);
        } catch (Exception e) {
            // Any failure, including one from the service check, is shown as its message in an
            // information dialog.
            showInfo(e.getMessage());
        }
    }

    private void onCancel(RentalOverviewRow row) {
        if (row == null) return;

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setHeaderText("Ausleihe abbrechen?");
        confirm.setContentText("Diese Ausleihe wirklich abbrechen?");
        DialogUtils.attachOwner(confirm, rentalTable);

        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;

        // After OK the rental is cancelled, a sync is requested and the list is reloaded so the
        // new status appears.
        rentalService.cancelRental(row.source());
        syncAutoTrigger.requestSync();
        reloadFiltered();
    }

    private void showInfo(String msg) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        // A null header leaves only the message in the dialog.
        alert.setHeaderText(null);
        alert.setContentText(msg);
        DialogUtils.attachOwner(alert, rentalTable);
        alert.showAndWait();
    }

    @Override
    public void onConflictsChanged() {
        // The reload touches controls, so it is queued on the JavaFX application thread whatever
        // thread the bus calls from.
        Platform.runLater(this::reloadFiltered);
    }

    // FXML-Methoden
    @FXML
    public void onReturnSelected(ActionEvent e) {
        // Both return handlers do the same thing; a missing selection is ignored by onReturn.
        RentalOverviewRow row = rentalTable.getSelectionModel().getSelectedItem();
        onReturn(row);
    }

    @FXML
    public void onOpenReturnSelected(ActionEvent e) {
        RentalOverviewRow row = rentalTable.getSelectionModel().getSelectedItem();
        onReturn(row);
    }

    @FXML
    public void onLoanSelected(ActionEvent actionEvent) {
        // Opens the details of the selected row; with no selection nothing happens.
        RentalOverviewRow row = rentalTable.getSelectionModel().getSelectedItem();
        openDetails(row);
    }
}
