/*
 * Builds each screen for the router. It maps a route to an FXML resource, loads the view and
 * controller with FXMLLoader, gives the controller the router and the services its route needs
 * through setters, and records the route and args as the current NavEntry. AppRouter reads that
 * entry before its next navigation to fill its back stack, so the entry describes the last screen
 * that was built successfully. Services come from the config at construction and are shared by
 * every controller. The router arrives later through setRouter.
 */
package at.ralrimex.ui.nav;

import at.ralrimex.core.config.DesktopAppConfig;
import at.ralrimex.core.services.CategoryService;
import at.ralrimex.core.services.CustomerService;
import at.ralrimex.core.services.OrderService;
import at.ralrimex.core.services.ProductService;
import at.ralrimex.core.services.RentalService;
import at.ralrimex.core.services.ReportService;
import at.ralrimex.core.sync.util.SyncCoordinator;
import at.ralrimex.ui.controllers.categories.AddCategoryController;
import at.ralrimex.ui.controllers.categories.CategoryController;
import at.ralrimex.ui.controllers.customers.AddCustomerController;
import at.ralrimex.ui.controllers.customers.CustomerController;
import at.ralrimex.ui.controllers.dashboard.DashboardController;
import at.ralrimex.ui.controllers.orders.OrderDetailsController;
import at.ralrimex.ui.controllers.orders.OrderOverviewController;
import at.ralrimex.ui.controllers.products.AddProductController;
import at.ralrimex.ui.controllers.products.AddProductUnitController;
import at.ralrimex.ui.controllers.products.ProductController;
import at.ralrimex.ui.controllers.products.ProductDetailsController;
import at.ralrimex.ui.controllers.rentals.RentalCartController;
import at.ralrimex.ui.controllers.rentals.RentalDetailsController;
import at.ralrimex.ui.controllers.rentals.RentalOverviewController;
import at.ralrimex.ui.controllers.report.ReportsController;
import at.ralrimex.ui.sync.SyncAutoTrigger;

import java.io.IOException;
import java.net.URL;
import java.util.Objects;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewFactory {

    private final DesktopAppConfig config;

    /**
     * Given to ten of the fifteen controller types; the category screens, product details, reports
     * and dashboard do not receive it.
     */
    private final SyncAutoTrigger syncAutoTrigger;

    private final CustomerService customerService;
    private final CategoryService categoryService;
    private final ProductService productService;
    private final RentalService rentalService;
    private final OrderService orderService;
    private final ReportService reportService;
    private final SyncCoordinator syncCoordinator;

    /**
     * Null until setRouter runs; controllers created before that get no router.
     */
    private AppRouter router;
    /**
     * Route and args of the last view that create() finished building; null before the first one.
     */
    private NavEntry currentEntry;

    /**
     * The controller is untyped because its class differs per route.
     */
    public record ViewAndController(Node view, Object controller) {}

    private static final Logger log = LoggerFactory.getLogger(ViewFactory.class);

    /**
     * Service references are read from the config once here, so all controllers and the
     * rentals()/products() accessors share the same instances.
     */
    public ViewFactory(DesktopAppConfig config, SyncAutoTrigger syncAutoTrigger) {
        this.config = Objects.requireNonNull(config);
        this.syncAutoTrigger = Objects.requireNonNull(syncAutoTrigger);

        this.customerService = config.getCustomerService();
        this.categoryService = config.getCategoryService();
        this.productService = config.getProductService();
        this.rentalService = config.getRentalService();
        this.orderService = config.getOrderService();
        this.reportService = config.getReportService();
        this.syncCoordinator = config.getSyncCoordinator();
    }

    /**
     * AppRouter needs the factory in its constructor, so the router can only be set afterwards,
     * but it must be set before the first navigation.
     */
    public void setRouter(AppRouter router) {
        this.router = router;
    }

    /**
     * AppRouter pushes this value onto its back stack before asking for a new view.
     */
    public NavEntry getCurrentEntry() {
        return currentEntry;
    }

    public ViewAndController create(Route route, RouteArgs args) {
        Objects.requireNonNull(route);

        // The switch expression must cover every Route constant, so a new route without a resource
        // here fails to compile. Add and edit routes share one form view, for products and for
        // customers.
        String fxml = switch (route) {
            case DASHBOARD -> "/at/ralrimex/ui/views/dashboard/dashboard-view.fxml";
            case PRODUCTS -> "/at/ralrimex/ui/views/products/product-view.fxml";
            case CUSTOMERS -> "/at/ralrimex/ui/views/customers/customer-view.fxml";
            case CATEGORIES -> "/at/ralrimex/ui/views/categories/category-view.fxml";
            case ORDERS_OVERVIEW -> "/at/ralrimex/ui/views/orders/order-overview.fxml";
            case ORDER_DETAILS -> "/at/ralrimex/ui/views/orders/order-details-view.fxml";
            case RENTALS_OVERVIEW -> "/at/ralrimex/ui/views/rentals/rental-overview.fxml";
            case RENTAL_CART -> "/at/ralrimex/ui/views/rentals/rental-cart-view.fxml";
            case RENTAL_DETAILS -> "/at/ralrimex/ui/views/rentals/rental-details-view.fxml";
            case PRODUCT_DETAILS -> "/at/ralrimex/ui/views/products/product-details-view.fxml";
            case ADD_PRODUCT, EDIT_PRODUCT -> "/at/ralrimex/ui/views/products/add-product-view.fxml";
            case ADD_PRODUCT_UNIT -> "/at/ralrimex/ui/views/products/add-product-unit-view.fxml";
            case ADD_CUSTOMER, EDIT_CUSTOMER -> "/at/ralrimex/ui/views/customers/add-customer-view.fxml";
            case ADD_CATEGORY -> "/at/ralrimex/ui/views/categories/category-form-view.fxml";
            case REPORTS -> "/at/ralrimex/ui/views/report/reports-view.fxml";
        };

        ViewAndController vc = load(fxml);

        // Router injection comes before the route-specific services, and both finish before the
        // router calls postShow or deliverArgs.
        injectCommon(vc.controller());
        injectByRoute(route, vc.controller());

        // Set only after loading and injection succeed; if either throws, the previous entry
        // stays.
        currentEntry = new NavEntry(route, args);
        return vc;
    }

    private ViewAndController load(String resource) {
        try {
            // The leading slash resolves from the classpath root; a missing resource fails fast
            // with its path in the message.
            URL url = getClass().getResource(resource);
            if (url == null) throw new IllegalArgumentException("FXML not found: " + resource);

            FXMLLoader loader = new FXMLLoader(url);
            // FXMLLoader.load is generic, so a root that is not a Node fails here with
            // ClassCastException.
            Node view = loader.load();
            // Null when the FXML declares no controller; the route-specific cast then passes, but
            // the first setter call throws NullPointerException.
            Object controller = loader.getController();
            return new ViewAndController(view, controller);

        } catch (IOException e) {
            throw new RuntimeException("Failed to load view: " + resource, e);
        }
    }

    private void injectCommon(Object controller) {
        // Skips controllers that do not implement Navigable, and skips all of them while router is
        // null.
        if (controller instanceof Navigable navigable && router != null) {
            navigable.setRouter(router);
        }
    }

    private void injectByRoute(Route route, Object controller) {
        // Each cast must match the controller class named in that route's FXML, or it throws
        // ClassCastException. This switch statement need not list every constant, so a route
        // without a case here still compiles and its controller gets no services.
        switch (route) {
            case DASHBOARD -> injectDashboardController((DashboardController) controller);
            case PRODUCTS -> injectProductController((ProductController) controller);
            case CUSTOMERS -> injectCustomerController((CustomerController) controller);
            case CATEGORIES -> injectCategoryController((CategoryController) controller);
            case ORDERS_OVERVIEW -> injectOrderOverviewController((OrderOverviewController) controller);
            case ORDER_DETAILS -> injectOrderDetailsController((OrderDetailsController) controller);
            case RENTALS_OVERVIEW -> injectRentalOverviewController((RentalOverviewController) controller);
            case RENTAL_CART -> injectRentalCartController((RentalCartController) controller);
            case RENTAL_DETAILS -> injectRentalDetailsController((RentalDetailsController) controller);
            case PRODUCT_DETAILS -> injectProductDetailsController((ProductDetailsController) controller);
            case ADD_PRODUCT, EDIT_PRODUCT -> injectAddProductController((AddProductController) controller);
            case ADD_PRODUCT_UNIT -> injectAddProductUnitController((AddProductUnitController) controller);
            case ADD_CUSTOMER, EDIT_CUSTOMER -> injectAddCustomerController((AddCustomerController) controller);
            case ADD_CATEGORY -> injectAddCategoryController((AddCategoryController) controller);
            case REPORTS -> injectReportsController((ReportsController) controller);
        }
    }

    /**
     * Reports and the dashboard are the only controllers given the ReportService.
     */
    private void injectReportsController(ReportsController controller) {
        controller.setReportService(reportService);
    }

    /**
     * The overview gets only orders and the sync trigger; the details screen also receives product
     * and customer services.
     */
    private void injectOrderOverviewController(OrderOverviewController controller) {
        controller.setOrderService(orderService);
        controller.setSyncAutoTrigger(syncAutoTrigger);
    }

    private void injectOrderDetailsController(OrderDetailsController controller) {
        controller.setOrderService(orderService);
        controller.setProductService(productService);
        controller.setCustomerService(customerService);
        controller.setSyncAutoTrigger(syncAutoTrigger);
    }

    /**
     * Rental details and the rental cart receive the same four dependencies.
     */
    private void injectRentalDetailsController(RentalDetailsController controller) {
        controller.setSyncAutoTrigger(syncAutoTrigger);
        controller.setRentalService(rentalService);
        controller.setProductService(productService);
        controller.setCustomerService(customerService);
    }

    private void injectRentalCartController(RentalCartController controller) {
        controller.setSyncAutoTrigger(syncAutoTrigger);
        controller.setRentalService(rentalService);
        controller.setProductService(productService);
        controller.setCustomerService(customerService);
    }

    private void injectRentalOverviewController(RentalOverviewController controller) {
        controller.setRentalService(rentalService);
        controller.setSyncAutoTrigger(syncAutoTrigger);
    }

    /**
     * Neither category controller gets the sync trigger, unlike the product and customer screens.
     */
    private void injectAddCategoryController(AddCategoryController controller) {
        controller.setCategoryService(categoryService);
    }

    private void injectCategoryController(CategoryController controller) {
        controller.setCategoryService(categoryService);
    }

    private void injectAddCustomerController(AddCustomerController controller) {
        controller.setCustomerService(customerService);
        controller.setSyncAutoTrigger(syncAutoTrigger);
    }

    private void injectCustomerController(CustomerController controller) {
        controller.setCustomerService(customerService);
        controller.setSyncAutoTrigger(syncAutoTrigger);
    }

    private void injectAddProductUnitController(AddProductUnitController controller) {
        controller.setProductService(productService);
        controller.setSyncAutoTrigger(syncAutoTrigger);
    }

    /**
     * Serves both ADD_PRODUCT and EDIT_PRODUCT; unlike the unit form, it also receives the
     * CategoryService.
     */
    private void injectAddProductController(AddProductController controller) {
        controller.setProductService(productService);
        controller.setCategoryService(categoryService);
        controller.setSyncAutoTrigger(syncAutoTrigger);
    }

    /**
     * Only the ProductService, without the sync trigger that the product list receives.
     */
    private void injectProductDetailsController(ProductDetailsController controller) {
        controller.setProductService(productService);
    }

    private void injectProductController(ProductController controller) {
        controller.setCategoryService(categoryService);
        controller.setProductService(productService);
        controller.setSyncAutoTrigger(syncAutoTrigger);
    }

    /**
     * Receives all six services plus the SyncCoordinator, which no other controller gets, but not
     * the sync trigger.
     */
    private void injectDashboardController(DashboardController controller) {
        controller.setCustomerService(customerService);
        controller.setCategoryService(categoryService);
        controller.setProductService(productService);
        controller.setRentalService(rentalService);
        controller.setOrderService(orderService);
        controller.setSyncCoordinator(syncCoordinator);
        controller.setReportService(reportService);
    }

    /**
     * Unchecked cast: the argument's runtime type must match the controller's type parameter, or
     * onRoute throws ClassCastException. Null args, as from go(route) or goAfterFlow, still reach
     * RouteAware controllers.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void deliverArgs(Object controller, RouteArgs args) {
        if (controller instanceof RouteAware<?> aware) {
            RouteAware<RouteArgs> typed = (RouteAware<RouteArgs>) aware;
            typed.onRoute(args);
        }
    }

    /**
     * Called after the view replaces the host's children and before deliverArgs; the empty body
     * has no effect.
     */
    public void postShow(Object controller) {
        // optional hook
    }

    /**
     * Exposes the same service instances that are injected into controllers.
     */
    public RentalService rentals() {
        return rentalService;
    }

    public ProductService products() {
        return productService;
    }
}
