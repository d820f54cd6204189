/*
 * A JavaFX screen that shows one order and its order lines, and lets staff prepare or unprepare
 * lines and reopen or cancel the order. The router calls setRouter, the services are injected
 * through setters, and then onRoute stores the order id and calls load. load rebuilds every label,
 * the progress figure and the table rows from the services, and it is the only refresh path. Each
 * action runs a service call that changes data, then calls syncAutoTrigger.requestSync, and then
 * reloads. Any exception from these actions is shown to the user through showInfo.
 */
package at.ralrimex.ui.controllers.orders;

import at.ralrimex.core.models.OrderLineLocal;
import at.ralrimex.core.models.OrderLocal;
import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.models.ui.OrderLineView;
import at.ralrimex.core.services.CustomerService;
import at.ralrimex.core.services.OrderService;
import at.ralrimex.core.services.ProductService;
import at.ralrimex.ui.controllers.rentals.SelectUnitDialog;
import at.ralrimex.ui.nav.AppRouter;
import at.ralrimex.ui.nav.Navigable;
import at.ralrimex.ui.nav.Route;
import at.ralrimex.ui.nav.RouteAware;
import at.ralrimex.ui.nav.args.OrderDetailsArgs;
import at.ralrimex.ui.sync.SyncAutoTrigger;
import at.ralrimex.ui.utils.DialogUtils;
import at.ralrimex.ui.utils.UiDateTimeFormatter;

import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.Pane;

/**
 * Details for an order (OrderLocal) and its order lines (OrderLineLocal).
 */
public class OrderDetailsController implements Navigable, RouteAware<OrderDetailsArgs> {

    @FXML private Label lblTitle;
    @FXML private Label lblSubtitle;

    @FXML private Label lblStatus;
    @FXML private Label lblCustomer;
    @FXML private Label lblExpectedPickup;
    @FXML private Label lblExternalReference;
    @FXML private Label lblCreatedBy;

    @FXML private Label lblProgress;
    @FXML private Label lblNotes;

    /**
     * Each row wraps an OrderLineLocal together with the product and unit names resolved during
     * load. The rows are replaced on every reload.
     */
    @FXML private TableView<OrderLineView> linesTable;

    @FXML private TableColumn<OrderLineView, String> colProduct;
    @FXML private TableColumn<OrderLineView, String> colUnit;
    @FXML private TableColumn<OrderLineView, Integer> colRequired;
    @FXML private TableColumn<OrderLineView, Integer> colPrepared;
    @FXML private TableColumn<OrderLineView, Integer> colRemaining;
    @FXML private TableColumn<OrderLineView, String> colLineStatus;
    /**
     * The type is Void because the column has no cell value; the cell factory in addActionsColumn
     * draws the buttons.
     */
    @FXML private TableColumn<OrderLineView, Void> colActions;

    @FXML private Button btnMarkReady;
    @FXML private Button btnReopen;
    @FXML private Button btnCancel;

    private AppRouter router;
    private OrderService orderService;
    private ProductService productService;
    private CustomerService customerService;
    private SyncAutoTrigger syncAutoTrigger;

    /**
     * Holds the order from the most recent load; it is overwritten on each reload.
     */
    private OrderLocal order;
    /**
     * Set once by onRoute and passed to every OrderService call, so load and all the actions
     * depend on onRoute having run first.
     */
    private long orderLocalId;

    @Override
    public void setRouter(AppRouter router) {
        this.router = router;
    }

    public void setOrderService(OrderService orderService) {
        this.orderService = orderService;
    }

    public void setProductService(ProductService productService) {
        this.productService = productService;
    }

    public void setCustomerService(CustomerService customerService) {
        this.customerService = customerService;
    }

    public void setSyncAutoTrigger(SyncAutoTrigger syncAutoTrigger) {
        this.syncAutoTrigger = syncAutoTrigger;
    }

    @Override
    public void onRoute(OrderDetailsArgs args) {
        // Checks that the three services were injected and throws IllegalStateException before
        // anything loads. The id is stored before load because load reads it.
        if (orderService == null) {
            throw new IllegalStateException("OrderService not injected");
        }
        if (productService == null) {
            throw new IllegalStateException("ProductService not injected");
        }
        if (customerService == null) {
            throw new IllegalStateException("CustomerService not injected");
        }
        this.orderLocalId = args.orderLocalId();
        load();
    }

    @FXML
    private void initialize() {
        setupTable();
    }

    private void setupTable() {
        colProduct.setCellValueFactory(cell ->
                new SimpleStringProperty(cell.getValue().productName()));

        colUnit.setCellValueFactory(cell ->
                new SimpleStringProperty(cell.getValue().unitName()));

        // The numeric columns wrap plain snapshot values rather than bound properties, so a change
        // only appears after load replaces the rows.
        colRequired.setCellValueFactory(cell ->
                new ReadOnlyObjectWrapper<>(cell.getValue().getRequiredQuantity()));

        colPrepared.setCellValueFactory(cell ->
                new ReadOnlyObjectWrapper<>(cell.getValue().getPreparedQuantity()));

        colRemaining.setCellValueFactory(cell ->
                new ReadOnlyObjectWrapper<>(cell.getValue().getRemainingQuantity()));

        colLineStatus.setCellValueFactory(cell ->
                new SimpleStringProperty(cell.getValue().getStatus()));

        addActionsColumn();
    }

    private void addActionsColumn() {
        // Each cell keeps its own pair of buttons. The handlers look up the row item by getIndex
        // when clicked, because cells are reused for different rows.
        colActions.setCellFactory(col -> new TableCell<>() {
            private final Button btnPrepare = new Button("+");
            private final Button btnUndo = new Button("−");
            private final Pane spacer = new Pane();
            private final ToolBar toolbar = new ToolBar(btnPrepare, btnUndo);

            {
                btnPrepare.getStyleClass().add("secondary-button");
                btnUndo.getStyleClass().add("secondary-button");

                btnPrepare.setOnAction(e -> {
                    OrderLineView view = getTableView().getItems().get(getIndex());
                    onPrepareLine(view.line());
                });

                btnUndo.setOnAction(e -> {
                    OrderLineView view = getTableView().getItems().get(getIndex());
                    onUnprepareLine(view.line());
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);

                // Empty rows clear the graphic so that a reused cell does not keep showing buttons
                // from an earlier row.
                if (empty) {
                    setGraphic(null);
                    return;
                }

                OrderLineView view = getTableView().getItems().get(getIndex());

                // For example, a row with required 3 and prepared 3 has remaining 0, so "+" is
                // disabled and "−" is enabled. A row with prepared 0 disables "−".
                btnPrepare.setDisable(view.getRemainingQuantity() <= 0);
                btnUndo.setDisable(view.getPreparedQuantity() <= 0);

                setGraphic(toolbar);
            }
        });
    }

    private void load() {
        order = orderService.findByLocalId(orderLocalId);
        List<OrderLineLocal> lines = orderService.findLines(orderLocalId);

        // A null or blank title falls back to "Order " followed by the local id value.
        lblTitle.setText(order.getTitle() != null && !order.getTitle().isBlank()
                ? order.getTitle()
                : "Order " + order.getLocalIdValue());

        lblSubtitle.setText("Fulfillment details");

        lblStatus.setText(order.getStatus());

        lblCustomer.setText(resolveCustomerDisplayName(order));

        lblExpectedPickup.setText(UiDateTimeFormatter.dateTime(order.getExpectedPickupAt()));

        lblExternalReference.setText(order.getExternalReference() != null ? order.getExternalReference() : "—");

        lblCreatedBy.setText(
                order.getCreatedByServerId() != null ? String.valueOf(order.getCreatedByServerId()) : "—"
        );

        lblNotes.setText(
                order.getNotes() != null && !order.getNotes().isBlank() ? order.getNotes() : "No notes"
        );

        // Deleted lines are left out of both sums. Integer division truncates the percentage:
        // prepared 2 of required 3 gives 200/3 = 66, shown as "66% (2/3)". A required total of 0
        // gives 0% and avoids dividing by zero.
        int required = lines.stream().filter(l -> !l.isDeleted()).mapToInt(OrderLineLocal::getRequiredQuantity).sum();
        int prepared = lines.stream().filter(l -> !l.isDeleted()).mapToInt(OrderLineLocal::getPreparedQuantity).sum();
        int progress = required <= 0 ? 0 : (prepared * 100 / required);

        lblProgress.setText(progress + "% (" + prepared + "/" + required + ")");

        // Builds one view per line that is not deleted. The product name falls back to "Unknown
        // product" when the product id or the product is missing.
        List<OrderLineView> views = lines.stream()
                .filter(line -> !line.isDeleted())
                .map(line -> {
                    String productName = "Unknown product";
                    if (line.getProductLocalId() != null) {
                        ProductLocal product = productService.findById(line.getProductLocalId());
                        if (product != null) {
                            productName = product.getName();
                        }
                    }

                    String unitName = "—";
                    // Only serialized lines get a unit name. A local unit id is looked up first,
                    // with "Unknown unit" if the lookup finds nothing. Otherwise a server id is
                    // shown as "Unit #id", and if neither id exists the name stays "—".
                    if (line.isSerialized()) {
                        if (line.getProductUnitLocalId() != null) {
                            ProductUnitLocal unit = productService.findUnitbyId(line.getProductUnitLocalId());
                            unitName = unit != null ? unit.getDisplayName() : "Unknown unit";
                        } else if (line.getProductUnitServerId() != null) {
                            unitName = "Unit #" + line.getProductUnitServerId();
                        }
                    }

                    return new OrderLineView(line, productName, unitName);
                })
                .toList();

        linesTable.getItems().setAll(views);

        boolean terminal = order.isTerminal();
        // A terminal order disables both cancel and reopen.
        btnCancel.setDisable(terminal);

        // The mark-ready button is always hidden and unmanaged, so it takes no layout space and
        // stays disabled.
        btnMarkReady.setVisible(false);
        btnMarkReady.setManaged(false);
        btnMarkReady.setDisable(true);

        btnReopen.setDisable(terminal);
    }

    /**
     * Returns "—" when the order has no customer. Any exception from the lookup is turned into
     * "Customer #id" instead of being passed on.
     */
    private String resolveCustomerDisplayName(OrderLocal order) {
        Long customerLocalId = order.getCustomerLocalId();
        if (customerLocalId == null) {
            return "—";
        }
        try {
            return customerService.getDisplayNameByLocalId(customerLocalId);
        } catch (Exception e) {
            return "Customer #" + customerLocalId;
        }
    }

    /**
     * Chooses one of three paths. A serialized line that already has a unit is prepared directly.
     * A serialized line without a unit first opens a dialog to pick one. A pooled line is prepared
     * one piece at a time. Each successful path requests a sync and reloads.
     */
    private void onPrepareLine(OrderLineLocal line) {
        try {
            ProductLocal product = productService.findById(line.getProductLocalId());
            if (product == null) {
                showInfo("Produkt nicht gefunden.");
                return;
            }

            if (product.isSerialized()) {
                if (line.getProductUnitLocalId() != null) {
                    orderService.prepareSerializedLine(orderLocalId, line.getLocalId());
                    syncAutoTrigger.requestSync();
                    load();
                    return;
                }

                // The selection callback runs after the dialog returns a unit, outside the
                // surrounding try, so it has its own catch that shows the error message.
                SelectUnitDialog.show(
                        linesTable,
                        productService,
                        product,
                        unit -> {
                            try {
                                orderService.assignSerializedUnitAndPrepare(orderLocalId, line.getLocalId(), unit.getLocalId());
                                syncAutoTrigger.requestSync();
                                load();
                            } catch (Exception ex) {
                                showInfo(ex.getMessage());
                            }
                        }
                );
            } else {
                orderService.preparePooledQuantity(orderLocalId, line.getLocalId(), 1);
                syncAutoTrigger.requestSync();
                load();
            }

        } catch (Exception e) {
            showInfo(e.getMessage());
        }
    }

    /**
     * Mirrors onPrepareLine. Serialized lines are unprepared as a whole and pooled lines one piece
     * per click. The product lookup sits before the try, so only the service calls and the reload
     * are reported through showInfo.
     */
    private void onUnprepareLine(OrderLineLocal line) {
        ProductLocal product = productService.findById(line.getProductLocalId());
        if (product == null) {
            showInfo("Produkt nicht gefunden.");
            return;
        }
        try {
            if (product.isSerialized()) {
                orderService.unprepareSerializedLine(orderLocalId, line.getLocalId());
            } else {
                orderService.unpreparePooledQuantity(orderLocalId, line.getLocalId(), 1);
            }
            syncAutoTrigger.requestSync();
            load();
        } catch (Exception e) {
            showInfo(e.getMessage());
        }
    }

    @FXML
    private void onBack() {
        // Goes back when the router has history and otherwise opens the orders overview. Without a
        // router it does nothing.
        if (router != null && router.canGoBack()) {
            router.back();
        } else if (router != null) {
            router.go(Route.ORDERS_OVERVIEW);
        }
    }

    @FXML
    private void onMarkReady() {
        // Does not change the order. It only shows a message that the ready-for-pickup status is
        // generated automatically.
        showInfo("Status: READY_FOR_PICKUP wurde automatisch vom Domain generiert");
    }

    @FXML
    private void onReopen() {
        try {
            orderService.reopenOrder(orderLocalId);
            syncAutoTrigger.requestSync();
            load();
        } catch (Exception e) {
            showInfo(e.getMessage());
        }
    }

    @FXML
    private void onCancelOrder() {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setHeaderText("Order abbrechen?");
        confirm.setContentText("Diesen Auftrag wirklich abbrechen?");
        DialogUtils.attachOwner(confirm, linesTable);

        // Closing the dialog without choosing a button yields an empty result, which is treated as
        // CANCEL. Only OK goes on to cancel the order.
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        try {
            orderService.cancelOrder(orderLocalId);
            syncAutoTrigger.requestSync();
            load();
        } catch (Exception e) {
            showInfo(e.getMessage());
        }
    }

    /**
     * Shows a blocking information dialog with no header text. It is used for every error message
     * in the actions, often passing an exception's message directly.
     */
    private void showInfo(String msg) {
        Alert a = new Alert(Alert.AlertType.INFORMATION);
        a.setHeaderText(null);
        a.setContentText(msg);
        DialogUtils.attachOwner(a, linesTable);
        a.showAndWait();
    }
}
