package at.ralrimex.ui.controllers;

import at.ralrimex.core.config.DesktopAppConfig;
import at.ralrimex.core.models.RentalLocal;
import at.ralrimex.core.services.RentalService;
import at.ralrimex.ui.nav.AppRouter;
import at.ralrimex.ui.nav.Navigable;
import at.ralrimex.ui.nav.Route;
import at.ralrimex.ui.nav.RouteListener;
import at.ralrimex.ui.nav.args.RentalCartArgs;

import java.util.List;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;

/**
 * Sidebar navigation controller for the main application shell.
 *
 * <p>The controller translates button clicks into route requests on the
 * supplied {@link AppRouter} and highlights the button of the active route.</p>
 */
public class SidebarController implements Navigable, RouteListener {
    /**
     * Version text is fixed here; collapsed mode drops the product name to fit the narrow sidebar.
     */
    private static final String VERSION_EXPANDED = "RalriMex+ v1.2.2";
    private static final String VERSION_COLLAPSED = "v1.2.2";

    private AppRouter router;
    private final RentalService rentalService = DesktopAppConfig.getInstance().getRentalService();
    @FXML private Button dashboardButton;
    @FXML private Button customersButton;
    @FXML private Button productsButton;
    @FXML private Button rentalCartButton;
    @FXML private Button rentalButton;
    @FXML private Button ordersButton;
    @FXML private Button reportsButton;
    @FXML private Button categoriesButton;
    @FXML private Button settingsButton;
    @FXML private Label versionLabel;

    private List<Button> navButtons;

    /**
     * Stores the router that handles top-level navigation from this controller
     * and subscribes to its route changes.
     *
     * @param router the router instance shared by the application shell
     */
    @Override
    public void setRouter(AppRouter router) {
        this.router = router;
        // Listening on the router keeps the highlight in sync with navigation from any view, not
        // only sidebar clicks.
        router.addRouteListener(this);
    }


    /**
     * Collects the navigation buttons and shows the expanded version text.
     */
    @FXML
    private void initialize() {
        // List.of rejects null elements, so every button must be injected by the FXML or
        // initialize throws.
        navButtons = List.of(
            dashboardButton,
            customersButton,
            productsButton,
            rentalCartButton,
            rentalButton,
            ordersButton,
            reportsButton,
            categoriesButton,
            settingsButton
        );
        if (versionLabel != null) {
            versionLabel.setText(VERSION_EXPANDED);
        }
    }

    /** Navigates to the desktop dashboard/home view. */
    @FXML
    private void onNavigateDashboard() {
        router.go(Route.DASHBOARD);
    }

    /** Navigates to the customer overview. */
    @FXML
    private void onNavigateCustomers() {
        router.go(Route.CUSTOMERS);
    }

    /** Navigates to the product overview. */
    @FXML
    private void onNavigateProducts() {
        router.go(Route.PRODUCTS);
    }

    /** Navigates to the rental cart view. */
    @FXML
    private void onNavigateRentalCart() {
        // The service hands back an open draft or creates one, so the cart route always receives a
        // rental's local id.
        RentalLocal rental = rentalService.getOrCreateOpenDraft();
        router.go(Route.RENTAL_CART, new RentalCartArgs(rental.getLocalId()));
    }

    /** Navigates to the rentals overview. */
    @FXML
    private void onNavigateRental() {
        router.go(Route.RENTALS_OVERVIEW);
    }

    /** Navigates to the orders overview. */
    @FXML
    private void onNavigateOrders() {
        router.go(Route.ORDERS_OVERVIEW);
    }

    /** Navigates to the reports area. */
    @FXML
    private void onNavigateReports() {
        router.go(Route.REPORTS);
    }

    /** Navigates to the category management view. */
    @FXML
    private void onNavigateCategories() {
        router.go(Route.CATEGORIES);
    }

    /** Settings has no route yet; the click is only logged to the console. */
    @FXML
    private void onNavigateSettings() {
        System.out.println("Route to settings clicked");
    }

    /**
     * Collapsing clears the labels and shows icons only at 60 px; expanding rebuilds the labels
     * from restoreText, since the cleared text is not kept anywhere else.
     */
    public void setCollapsed(boolean collapsed) {
        for (Button b : navButtons) {
            if (collapsed) {
                b.setText("");
                b.setPrefWidth(60);
                b.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                b.setAlignment(Pos.CENTER);
            } else {
                restoreText(b);
                // MAX_VALUE lets the button stretch to the full sidebar width when expanded.
                b.setPrefWidth(Double.MAX_VALUE);
                b.setContentDisplay(ContentDisplay.LEFT);
                b.setAlignment(Pos.CENTER_LEFT);
            }
        }
        if (versionLabel != null) {
            versionLabel.setText(collapsed ? VERSION_COLLAPSED : VERSION_EXPANDED);
        }
    }

    /**
     * These labels must be kept in step with the FXML texts by hand; a button without a branch
     * stays empty after expanding.
     */
    private void restoreText(Button b) {
        if (b == dashboardButton) b.setText("Übersicht");
        else if (b == customersButton) b.setText("Kunden");
        else if (b == productsButton) b.setText("Produkte");
        else if (b == rentalCartButton) b.setText("Ausleihe");
        else if (b == rentalButton) b.setText("Rückgabe");
        else if (b == ordersButton) b.setText("Bestellungen");
        else if (b == reportsButton) b.setText("Berichte");
        else if (b == categoriesButton) b.setText("Kategorien");
        else if (b == settingsButton) b.setText("Einstellungen");
    }



    @Override
    public void onRouteChanged(Route route) {
        switch (route) {
            case DASHBOARD -> setActiveButton(dashboardButton);
            case CUSTOMERS -> setActiveButton(customersButton);
            case PRODUCTS -> setActiveButton(productsButton);
            case RENTAL_CART -> setActiveButton(rentalCartButton);
            // Detail routes highlight their overview's button, so the matching entry stays marked
            // while drilling down.
            case RENTALS_OVERVIEW, RENTAL_DETAILS -> setActiveButton(rentalButton);
            case ORDERS_OVERVIEW, ORDER_DETAILS -> setActiveButton(ordersButton);
            case CATEGORIES -> setActiveButton(categoriesButton);
            case REPORTS -> setActiveButton(reportsButton);
            default -> {
                // other routes keep the current highlight
            }
        }
    }

    private void setActiveButton(Button active) {
        if (active == null) return;
        List<Button> all = List.of(
                dashboardButton, customersButton, productsButton,
                rentalCartButton, rentalButton, ordersButton, reportsButton, categoriesButton, settingsButton
        );

        all.forEach(b -> {
            if (b == null) return; 
            b.getStyleClass().remove("nav-button-active");
        });

        // All buttons are cleared first so only one is highlighted; the contains check avoids
        // adding the style class twice.
        if (!active.getStyleClass().contains("nav-button-active")) {
            active.getStyleClass().add("nav-button-active");
        }
    }

}
