/*
 * Drives the dashboard screen: it fills four count cards, a rentals table, an orders table and
 * three side widgets from injected services, and routes clicks and buttons to other screens
 * through the router. The services and router arrive through setters, and initialize() defers the
 * first refreshData() with Platform.runLater, so any service a refresh uses must be set by the
 * time that queued call runs. Every load method replaces the old content of its own control, so
 * calling refreshData() again leaves no duplicates. refreshFromServerAsync() asks the sync
 * coordinator for a pull and then queues the same reloads.
 */
package at.ralrimex.ui.controllers.dashboard;

import at.ralrimex.core.auth.DesktopSession;
import at.ralrimex.core.config.DesktopAppConfig;
import at.ralrimex.core.models.RentalLocal;
import at.ralrimex.core.models.ui.OrderOverviewRow;
import at.ralrimex.core.models.ui.RentalOverviewRow;
import at.ralrimex.core.services.CategoryService;
import at.ralrimex.core.services.CustomerService;
import at.ralrimex.core.services.OrderService;
import at.ralrimex.core.services.ProductService;
import at.ralrimex.core.services.RentalService;
import at.ralrimex.core.services.ReportService;
import at.ralrimex.core.sync.util.SyncCoordinator;
import at.ralrimex.ui.nav.AppRouter;
import at.ralrimex.ui.nav.Navigable;
import at.ralrimex.ui.nav.Route;
import at.ralrimex.ui.nav.args.OrderDetailsArgs;
import at.ralrimex.ui.nav.args.RentalCartArgs;
import at.ralrimex.ui.nav.args.RentalDetailsArgs;
import at.ralrimex.ui.utils.UiAnimations;

import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class DashboardController implements Navigable {
    /**
     * Services are null until their setters run; reportService is the one the widget loaders
     * tolerate being null, and the others are dereferenced without checks.
     */
    private CustomerService customerService;
    private CategoryService categoryService;
    private ProductService productService;
    private RentalService rentalService;
    private OrderService orderService;
    private SyncCoordinator syncCoordinator;
    private ReportService reportService;
    private AppRouter router;

    @FXML
    private Label dashboardTitle;
    @FXML
    private Label welcomeLabel;
    @FXML
    private AnchorPane customersCard;
    @FXML
    private AnchorPane productsCard;
    @FXML
    private AnchorPane activeCard;
    @FXML
    private AnchorPane availableCard;

    @FXML
    private Label customersCount;
    @FXML
    private Label productsCount;
    @FXML
    private Label activeCount;
    @FXML
    private Label ordersCount;

    @FXML
    private VBox dashboardContent;
    @FXML
    private Button btnNewRental;
    @FXML
    private Button btnAddCustomer;
    @FXML
    private Button btnAddProduct;
    @FXML
    private Button btnRefresh;

    @FXML
    private javafx.scene.image.ImageView refreshIcon;

    public StackPane ordersPanel;
    @FXML
    private StackPane rentalsPanel;

    @FXML
    private VBox rentalsEmptyState;
    @FXML
    private VBox ordersEmptyState;

    @FXML
    private TableView<RentalOverviewRow> rentalsTable;
    @FXML
    private TableColumn<RentalOverviewRow, String> colCustomer;
    @FXML
    private TableColumn<RentalOverviewRow, String> colStatus;
    @FXML
    private TableColumn<RentalOverviewRow, String> colDueDate;

    @FXML
    private TableView<OrderOverviewRow> ordersTable;

    @FXML
    private TableColumn<OrderOverviewRow, String> colOrderTitle;

    @FXML
    private TableColumn<OrderOverviewRow, String> colOrderCustomer;

    @FXML
    private TableColumn<OrderOverviewRow, String> colOrderPickup;

    @FXML
    private TableColumn<OrderOverviewRow, String> colOrderStatus;

    @FXML
    private TableColumn<OrderOverviewRow, String> colOrderProgress;

    @FXML
    private VBox topProductsList;
    @FXML
    private VBox upcomingReturnsList;
    @FXML
    private VBox inventoryWarningsList;

    /**
     * Setzt den Router für die Hauptnavigation / Central navigation router
     */
    @Override
    public void setRouter(AppRouter router) {
        this.router = router;
    }

    /**
     * Setzt den CustomerService / Injects customer service
     */
    public void setCustomerService(CustomerService customerService) {
        this.customerService = customerService;
    }

    /**
     * Setzt den CategoryService / Injects category service
     */
    public void setCategoryService(CategoryService categoryService) {
        this.categoryService = categoryService;
    }

    /**
     * Setzt den ProductService / Injects product service
     */
    public void setProductService(ProductService productService) {
        this.productService = productService;
    }

    /**
     * Setzt den RentalService / Injects rental service
     */
    public void setRentalService(RentalService rentalService) {
        this.rentalService = rentalService;
    }

    public void setOrderService(OrderService orderService) {
        this.orderService = orderService;
    }

    /**
     * Setzt den SyncCoordinator / Injects sync coordinator
     */
    public void setSyncCoordinator(SyncCoordinator syncCoordinator) {
        this.syncCoordinator = syncCoordinator;
    }

    public void setReportService(ReportService reportService) {
        this.reportService = reportService;
    }

    @FXML
    public void initialize() {
        dashboardTitle.setText("Dashboard");

        // The session store is optional, so a missing session falls back to a greeting without a
        // name instead of failing.
        DesktopSession session = DesktopAppConfig.getInstance()
                .getSessionStore()
                .current()
                .orElse(null);

        if (session != null) {
            welcomeLabel.setText("Willkommen zurück, " + session.username());
        } else {
            welcomeLabel.setText("Willkommen zurück");
        }

        // The router field is read only when a card is clicked, so it just has to be set before
        // the first click, not before initialize().
        customersCard.setOnMouseClicked(e -> router.go(Route.CUSTOMERS));
        productsCard.setOnMouseClicked(e -> router.go(Route.PRODUCTS));
        activeCard.setOnMouseClicked(e -> router.go(Route.RENTALS_OVERVIEW));
        availableCard.setOnMouseClicked(e -> router.go(Route.ORDERS_OVERVIEW));

        // Row factories and cell value factories are installed here, before any data is loaded, so
        // rows added later by the load methods already render and react to clicks.
        setupOrdersTable();
        setupRecentRentalsTable();

        // The fade-in is queued rather than run inline, and the null check lets a layout without
        // dashboardContent load without failing.
        Platform.runLater(() -> {
            if (dashboardContent != null) {
                UiAnimations.fadeSlideIn(dashboardContent);
            }
        });

        // Deferring the first load lets setter injection that follows FXML loading on the same
        // thread happen first; running refreshData inline would hit null services.
        Platform.runLater(this::refreshData);
    }

    private void setupRecentRentalsTable() {
        // Each created row gets its own click handler; the isEmpty check skips the filler rows a
        // TableView draws below the data, whose item is null.
        rentalsTable.setRowFactory(tv -> {
            TableRow<RentalOverviewRow> row = new TableRow<>();

            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    RentalOverviewRow rental = row.getItem();
                    // Navigation uses the local id of the row's source rental entity, not a value
                    // shown in the table.
                    router.go(Route.RENTAL_DETAILS, new RentalDetailsArgs(rental.source().getLocalId()));
                }
            });

            return row;
        });

        // Each cell gets a fresh read-only wrapper around a plain value, so cells do not follow
        // later changes to a row; new values only appear after the items are reloaded.
        colCustomer.setCellValueFactory(r -> new javafx.beans.property.ReadOnlyObjectWrapper<>(r.getValue().customer()));
        colStatus.setCellValueFactory(r -> new javafx.beans.property.ReadOnlyObjectWrapper<>(r.getValue().status()));
        colDueDate.setCellValueFactory(r -> new javafx.beans.property.ReadOnlyObjectWrapper<>(r.getValue().due()));
    }

    private void setupOrdersTable() {
        ordersTable.setRowFactory(tv -> {
            TableRow<OrderOverviewRow> row = new TableRow<>();

            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    OrderOverviewRow order = row.getItem();
                    router.go(Route.ORDER_DETAILS, new OrderDetailsArgs(order.localId()));
                }
            });

            return row;
        });

        colOrderTitle.setCellValueFactory(r ->
                new javafx.beans.property.ReadOnlyObjectWrapper<>(r.getValue().title()));

        colOrderCustomer.setCellValueFactory(r ->
                new javafx.beans.property.ReadOnlyObjectWrapper<>(r.getValue().customer()));

        colOrderPickup.setCellValueFactory(r ->
                new javafx.beans.property.ReadOnlyObjectWrapper<>(r.getValue().expectedPickup()));

        colOrderStatus.setCellValueFactory(r ->
                new javafx.beans.property.ReadOnlyObjectWrapper<>(r.getValue().status()));

        // The progress cell is built from three numbers, for example progressPercent 50,
        // preparedLines 3 and totalLines 6 give the text "50% (3/6)".
        colOrderProgress.setCellValueFactory(c ->
                new javafx.beans.property.ReadOnlyObjectWrapper<>(
                        c.getValue().progressPercent() + "% ("
                                + c.getValue().preparedLines() + "/"
                                + c.getValue().totalLines() + ")"
                ));
    }

    /**
     * Lädt lokale Kennzahlen / Loads local metrics
     */
    private void loadLocalData() {
        // Counts come straight from the services as numbers and are shown as text; active rentals
        // and active orders use countActive, not local totals.
        customersCount.setText(String.valueOf(customerService.countLocal()));
        productsCount.setText(String.valueOf(productService.countLocal()));
        activeCount.setText(String.valueOf(rentalService.countActive()));
        ordersCount.setText(String.valueOf(orderService.countActive()));

        // The pulse runs after all four labels are set, so the animation marks fresh values.
        pulseCounts();
    }

    private void loadRecentRentals() {
        // Unlike the orders table, the rentals table shows every overview row the service returns,
        // with no limit.
        List<RentalOverviewRow> recent = rentalService.loadOverviewRows();
        rentalsTable.getItems().setAll(recent);
        updateEmptyState(recent.isEmpty());
    }

    private void loadRecentOrders() {
        // Only the first 8 rows, in the order the service returns them, are kept; with 12 orders
        // the table shows 8.
        List<OrderOverviewRow> recent = orderService.loadOverviewRows().stream()
                .limit(8)
                .toList();

        ordersTable.getItems().setAll(recent);
        updateOrdersEmptyState(recent.isEmpty());
    }

    private void updateEmptyState(boolean isEmpty) {
        // The null guard lets the table work in a layout without an empty-state node.
        if (rentalsEmptyState == null) return;
        // Visibility and managed change together, so a hidden placeholder takes no layout space
        // and a visible one does.
        rentalsEmptyState.setVisible(isEmpty);
        rentalsEmptyState.setManaged(isEmpty);
    }

    private void updateOrdersEmptyState(boolean isEmpty) {
        if (ordersEmptyState == null) return;
        ordersEmptyState.setVisible(isEmpty);
        ordersEmptyState.setManaged(isEmpty);
    }

    /**
     * All four cards pulse on every load, whether or not their numbers changed.
     */
    private void pulseCounts() {
        pulse(customersCard);
        pulse(productsCard);
        pulse(activeCard);
        pulse(availableCard);
    }

    private void pulse(javafx.scene.Node n) {
        if (n != null) UiAnimations.pulse(n);
    }

    /**
     * Each widget loader checks its own container and services, so one missing widget does not
     * stop the others.
     */
    private void loadDashboardWidgets() {
        loadTopProductsWidget();
        loadUpcomingReturnsWidget();
        loadInventoryWarningsWidget();
    }

    private void loadTopProductsWidget() {
        // When reportService is null the method returns before clearing, so the list keeps
        // whatever the FXML put in it.
        if (topProductsList == null || reportService == null) return;
        topProductsList.getChildren().clear();

        List<ReportService.DashboardProductMovementRow> rows = reportService.findTopMovedProducts(4);
        // An empty result shows a single placeholder line and returns, so the empty text never
        // mixes with data rows.
        if (rows.isEmpty()) {
            topProductsList.getChildren().add(widgetEmpty("Noch keine Bewegungsdaten vorhanden."));
            return;
        }
        for (ReportService.DashboardProductMovementRow row : rows) {
            topProductsList.getChildren().add(widgetRow(row.productName(), row.quantity() + " ausgeliehen/bewegt"));
        }
    }

    private void loadUpcomingReturnsWidget() {
        if (upcomingReturnsList == null) return;
        upcomingReturnsList.getChildren().clear();

        // Rows with a null status or a status equal to RETURNED in any case are dropped, then the
        // first four are kept; for statuses OPEN, returned, null, ACTIVE the widget shows OPEN and
        // ACTIVE.
        List<RentalOverviewRow> rows = rentalService.loadOverviewRows().stream()
                .filter(r -> r.status() != null && !r.status().equalsIgnoreCase("RETURNED"))
                .limit(4)
                .toList();

        if (rows.isEmpty()) {
            upcomingReturnsList.getChildren().add(widgetEmpty("Keine offenen Rückgaben."));
            return;
        }
        for (RentalOverviewRow row : rows) {
            upcomingReturnsList.getChildren().add(widgetRow(row.customer(), "Fällig: " + row.due()));
        }
    }

    private void loadInventoryWarningsWidget() {
        if (inventoryWarningsList == null || reportService == null) return;
        inventoryWarningsList.getChildren().clear();

        List<ReportService.DashboardInventoryWarningRow> rows = reportService.findInventoryWarnings(4);
        if (rows.isEmpty()) {
            inventoryWarningsList.getChildren().add(widgetEmpty("Keine kritischen Bestände."));
            return;
        }

        for (ReportService.DashboardInventoryWarningRow row : rows) {
            // Availability is shown as available over total, for example 2 and 10 give "2/10
            // verfügbar".
            inventoryWarningsList.getChildren().add(widgetRow(
                    row.productName(),
                    row.available() + "/" + row.total() + " verfügbar"
            ));
        }
    }

    /**
     * Builds a two-line entry with 2 pixels of spacing; its look comes only from the three style
     * classes, so matching stylesheet rules are needed.
     */
    private javafx.scene.Node widgetRow(String title, String subtitle) {
        VBox row = new VBox(2);
        row.getStyleClass().add("dashboard-widget-row");

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("dashboard-widget-title");

        Label subtitleLabel = new Label(subtitle);
        subtitleLabel.getStyleClass().add("dashboard-widget-subtitle");

        row.getChildren().addAll(titleLabel, subtitleLabel);
        return row;
    }

    private javafx.scene.Node widgetEmpty(String text) {
        Label label = new Label(text);
        // Wrapping keeps a long placeholder text inside the narrow widget column.
        label.setWrapText(true);
        label.getStyleClass().add("dashboard-widget-empty");
        return label;
    }

    private void refreshFromServerAsync() {
        // The reload below is queued with runLater right after the pull is requested and is not
        // tied to the pull's completion here; it shows whatever local data exists when it runs.
        syncCoordinator.pullNowAsync();
        Platform.runLater(() -> {
            loadLocalData();
            loadRecentRentals();
            loadRecentOrders();
            loadDashboardWidgets();
        });
    }

    /**
     * Lädt alle Dashboard-Daten neu / Reloads all dashboard data
     */
    public void refreshData() {
        // Runs synchronously on the caller's thread and touches scene nodes, so it must be called
        // on the JavaFX application thread.
        loadLocalData();
        loadRecentOrders();
        loadRecentRentals();
        loadDashboardWidgets();
    }

    @FXML
    private void onNewRental() {
        // The cart opens on the local id of the draft the service returns, so the cart screen
        // receives an id instead of creating its own rental.
        RentalLocal rental = rentalService.getOrCreateOpenDraft();
        router.go(Route.RENTAL_CART, new RentalCartArgs(rental.getLocalId()));
    }

    @FXML
    private void onAddCustomer() {
        router.go(Route.ADD_CUSTOMER);
    }

    @FXML
    private void onAddProduct() {
        router.go(Route.ADD_PRODUCT);
    }

    @FXML
    private void onRefreshNow() {
        // Each click adds one occurrence of the class and its rotation callback removes one, so
        // rapid repeated clicks still end with the class gone once every rotation finishes.
        btnRefresh.getStyleClass().add("dashboard-refresh-button-active");

        UiAnimations.rotateOnce(refreshIcon, () ->
                btnRefresh.getStyleClass().remove("dashboard-refresh-button-active")
        );

        // The animation and the data refresh start together; the refresh does not wait for the
        // rotation to finish.
        refreshFromServerAsync();
    }

    @FXML
    private void onOpenRentalsOverview() {
        router.go(Route.RENTALS_OVERVIEW);
    }

    @FXML
    private void onOpenOrdersOverview() {
        router.go(Route.ORDERS_OVERVIEW);
    }
}
