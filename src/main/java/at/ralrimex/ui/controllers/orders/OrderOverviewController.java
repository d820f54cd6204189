/*
 * Shows all orders in a paged table, opens an order's details on double-click, Enter or the open
 * button, and turns an order whose status is READY_FOR_PICKUP into a rental after the user
 * confirms. Rows come from the order service in reload, which runs when the service is injected,
 * after a conversion and when the conflict bus reports a change. reload replaces the whole row
 * list and rebuilds pagination, whose page factory copies a slice of 20 rows into the single
 * shared table. The controller is registered on the conflict bus only while that table is attached
 * to a scene.
 */
package at.ralrimex.ui.controllers.orders;

import at.ralrimex.core.models.ui.OrderOverviewRow;
import at.ralrimex.core.services.OrderService;
import at.ralrimex.core.sync.event.ConflictEventBus;
import at.ralrimex.ui.nav.AppRouter;
import at.ralrimex.ui.nav.Navigable;
import at.ralrimex.ui.nav.Route;
import at.ralrimex.ui.nav.args.OrderDetailsArgs;
import at.ralrimex.ui.sync.SyncAutoTrigger;
import at.ralrimex.ui.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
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
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class OrderOverviewController implements ConflictEventBus.Listener, Navigable {

    @FXML private TableView<OrderOverviewRow> ordersTable;

    @FXML private TableColumn<OrderOverviewRow, Long> colId;
    @FXML private TableColumn<OrderOverviewRow, String> colTitle;
    @FXML private TableColumn<OrderOverviewRow, String> colCustomer;
    @FXML private TableColumn<OrderOverviewRow, String> colPickup;
    public TableColumn<OrderOverviewRow, String> colZeit;
	@FXML private TableColumn<OrderOverviewRow, String> colStatus;
    @FXML private TableColumn<OrderOverviewRow, String> colProgress;
    @FXML private TableColumn<OrderOverviewRow, Void> colActions;

    @FXML private Pagination pagination;
    @FXML private Label orderCountLabel;

    private static final int PAGE_SIZE = 20;

    private AppRouter router;
    private OrderService orderService;
    private SyncAutoTrigger syncAutoTrigger;
    /**
     * Full, unpaged result of the last reload; createPage only ever shows a slice of it, and
     * reload swaps in a new list rather than editing this one.
     */
    private List<OrderOverviewRow> rows = new ArrayList<>();

    @Override
    public void setRouter(AppRouter router) {
        this.router = router;
    }

    public void setOrderService(OrderService orderService) {
        this.orderService = Objects.requireNonNull(orderService);
        // Loads data right away, so the table fills as soon as the service arrives; this relies on
        // the FXML fields already being injected, which holds once FXML loading has finished.
        reload();
    }

    public void setSyncAutoTrigger(SyncAutoTrigger syncAutoTrigger) {
        this.syncAutoTrigger = Objects.requireNonNull(syncAutoTrigger);
    }

    @FXML
    public void initialize() {
        setupColumns();
      installRowNavigation();
        // Registered here, before the table has a scene; the scene listener below keeps the
        // registration in step with later detach and attach.
        ConflictEventBus.register(this);
        // Der Router ersetzt die Ansicht beim Navigieren und zeigt sie nie wieder an: dann abmelden;
        // createPage hängt die Tabelle nur kurz in eine neue Seite um: dann wieder anmelden
        ordersTable.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) ConflictEventBus.unregister(this);
            else ConflictEventBus.register(this);
        });
    }

    /* ---------------- UI Setup ---------------- */

    private void setupColumns() {
    	
        // Each value is wrapped in a fresh read-only property, so a cell only changes when the
        // table's items are replaced, as createPage does.
        colId.setCellValueFactory(c -> new javafx.beans.property.ReadOnlyObjectWrapper<>(c.getValue().localId()));
        colTitle.setCellValueFactory(c -> new javafx.beans.property.ReadOnlyObjectWrapper<>(c.getValue().title()));
        colCustomer.setCellValueFactory(c -> new javafx.beans.property.ReadOnlyObjectWrapper<>(c.getValue().customer()));
        colPickup.setCellValueFactory(c -> new javafx.beans.property.ReadOnlyObjectWrapper<>(c.getValue().expectedPickup()));
        colZeit.setCellValueFactory (c -> new javafx.beans.property.ReadOnlyObjectWrapper<>(c.getValue().expectedTime()));
        colStatus.setCellValueFactory(c -> new javafx.beans.property.ReadOnlyObjectWrapper<>(c.getValue().status()));

        // A row with progressPercent 50, preparedLines 3 and totalLines 6 shows "50% (3/6)".
        colProgress.setCellValueFactory(row -> new javafx.beans.property.ReadOnlyObjectWrapper<>(
                row.getValue().progressPercent()
                        + "% (" + row.getValue().preparedLines()
                        + "/" + row.getValue().totalLines() + ")"
        ));
        addActionsColumn();
    }

    
    private void installRowNavigation() {
        // One row object per visible row: a double-click or Enter opens that row's order; the
        // table recycles rows, so the item is read at event time.
        ordersTable.setRowFactory(tv -> {

            TableRow<OrderOverviewRow> row = new TableRow<>();

            row.setOnMouseClicked(e -> {
                // Filler rows below the last order have no item; clicks on them are ignored here,
                // and Enter on them reaches openDetails with null, which it ignores.
                if (row.isEmpty()) return;

                if (e.getClickCount() == 2) {
                    openDetails(row.getItem());
                }
            });

            row.setOnKeyPressed(e -> {
                switch (e.getCode()) {
                    case ENTER -> openDetails(row.getItem());
					default -> { }
                }
            });

            return row;
        });
    }

    private void addActionsColumn() {
        // Each cell owns its own two buttons; because cells are reused for different rows, the
        // handlers look up the row by the cell's current index when clicked instead of capturing
        // one.
        colActions.setCellFactory(col -> new TableCell<>() {

            private final Button openBtn = new Button("Öffnen");
            private final Button convertBtn = new Button("Ausleihen");
            private final HBox actionsBox = new HBox(8, openBtn, convertBtn);

            {
                openBtn.getStyleClass().add("secondary-button");
                convertBtn.getStyleClass().add("primary-button");

                openBtn.setOnAction(e -> {
                    OrderOverviewRow row = getTableView().getItems().get(getIndex());
                    openDetails(row);
                });

                convertBtn.setOnAction(e -> {
                    OrderOverviewRow row = getTableView().getItems().get(getIndex());
                    convertToRental(row);
                });
            }

            // Returns quietly while no order service is set; otherwise it asks for confirmation,
            // converts, reloads the list, asks for a sync if a trigger was injected, reports the
            // new rental id and navigates to the rentals overview.
            private void convertToRental(OrderOverviewRow row) {
                if (row == null || orderService == null) {
                    return;
                }

                Alert confirm = new Alert(
                        Alert.AlertType.CONFIRMATION,
                        "Diesen Auftrag jetzt in eine Miete umwandeln?",
                        ButtonType.YES,
                        ButtonType.NO
                );
                DialogUtils.attachOwner(confirm, ordersTable);
                confirm.setHeaderText("Auftrag umwandeln");

                Optional<ButtonType> result = confirm.showAndWait();
                // Closing the dialog without a button gives an empty result, which counts as No.
                if (result.isEmpty() || result.get() != ButtonType.YES) {
                    return;
                }

                try {
                    Long rentalLocalId = orderService.convertToRental(row.localId());
                    // Reload right after the conversion so the converted order's new state is
                    // reflected before the dialogs and navigation that follow.
                    reload();

                    if (syncAutoTrigger != null) {
                        syncAutoTrigger.requestSync();
                    }

                    Alert info = new Alert(
                            Alert.AlertType.INFORMATION,
                            "Auftrag wurde erfolgreich in eine Miete umgewandelt.\n"
                            + "Rental Local ID: " + rentalLocalId,
                            ButtonType.OK
                    );
                    DialogUtils.attachOwner(info, ordersTable);
                    info.setHeaderText("Erfolgreich");
                    info.showAndWait();

                    // işlemden sonra kiralar listesine git
                    router.go(Route.RENTALS_OVERVIEW);

                } catch (Exception ex) {
                    // Any exception from the conversion, the reload, the sync request or the
                    // navigation ends up here; the user stays on this page and sees the exception
                    // message.
                    Alert error = new Alert(
                            Alert.AlertType.ERROR,
                            ex.getMessage(),
                            ButtonType.OK
                    );
                    DialogUtils.attachOwner(error, ordersTable);
                    error.setHeaderText("Umwandlung fehlgeschlagen");
                    error.showAndWait();
                }
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);

                // The index can be -1 or past the end when the cell is not showing a real row, for
                // example after a reload leaves fewer items than before.
                if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
                    setGraphic(null);
                } else {
                    OrderOverviewRow row = getTableView().getItems().get(getIndex());

                    // Only a row with status exactly "READY_FOR_PICKUP" shows the convert button;
                    // setManaged(false) on other rows also removes its space so the open button
                    // does not leave a gap.
                    boolean readyForPickup = row != null && "READY_FOR_PICKUP".equals(row.status());
                    convertBtn.setVisible(readyForPickup);
                    convertBtn.setManaged(readyForPickup);

                    setGraphic(actionsBox);
                }
            }
        });
    }
    
    private void openDetails(OrderOverviewRow row) {
        // Guards against Enter pressed on an empty row, whose item is null.
        if (row == null) return;
        router.go(Route.ORDER_DETAILS, new OrderDetailsArgs(row.localId()));
    }

    /* ---------------- Data ---------------- */

    public void reload() {
        // Does nothing until the service is injected; initialize does not load data itself.
        if (orderService == null) return;

        rows = orderService.loadOverviewRows();
        setupPagination();
    }

    private void setupPagination() {
        int total = rows.size();
        orderCountLabel.setText(total + " Orders");

        // At least one page: 45 rows give ceil(45 / 20.0) = 3 pages, and 0 rows still give 1 page
        // while the label reads "0 Orders".
        int pages = Math.max(1, (int) Math.ceil((double) total / PAGE_SIZE));
        pagination.setPageCount(pages);
        // Set on every reload so the factory reads the current rows list.
        pagination.setPageFactory(this::createPage);
    }

    private Parent createPage(int index) {
        int from = index * PAGE_SIZE;
        // Page index 2 of 45 rows gives from 40 and to min(60, 45) = 45, so the last page shows
        // five orders.
        int to = Math.min(from + PAGE_SIZE, rows.size());

        // The same table instance serves every page and is moved into a fresh VBox each time,
        // which detaches and reattaches it and so fires the scene listener from initialize.
        ordersTable.getItems().setAll(rows.subList(from, to));

        VBox wrapper = new VBox(ordersTable);
        wrapper.setFillWidth(true);
        return wrapper;
    }

    @Override
    public void onConflictsChanged() {
        // reload changes the table and pagination, so it is posted to the JavaFX application
        // thread whatever thread the bus notifies on.
        Platform.runLater(this::reload);
    }
}
