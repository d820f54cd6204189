/*
 * Loads the program's FXML views on the JavaFX thread against one stub server started for the
 * whole class, each test using a client built by TestClients. It checks four things. A fresh home
 * opens the setup wizard. The shell, every Route and the listed dialogs load with controllers. The
 * setup wizard keeps the FX thread free while it fetches locations. Through an AppRouter, the
 * product form enforces its quantity checks and a details view that has been left stops reloading.
 * UI work goes through onFx, which runs it on the FX thread and waits; checks on stored data run
 * on the test thread.
 */
package at.ralrimex.ui;

import at.ralrimex.core.config.DesktopAppConfig;
import at.ralrimex.core.models.CategoryLocal;
import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.services.ProductService;
import at.ralrimex.core.sync.event.ConflictEventBus;
import at.ralrimex.stubs.StubServer;
import at.ralrimex.testsupport.TestClients;
import at.ralrimex.testsupport.TestFx;
import at.ralrimex.ui.controllers.shell.AppShellController;
import at.ralrimex.ui.nav.AppRouter;
import at.ralrimex.ui.nav.Route;
import at.ralrimex.ui.nav.ViewFactory;
import at.ralrimex.ui.nav.args.ProductDetailsArgs;
import at.ralrimex.ui.nav.args.ProductEditArgs;
import at.ralrimex.ui.sync.SyncAutoTrigger;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import static at.ralrimex.testsupport.TestFx.onFx;
import static org.junit.jupiter.api.Assertions.*;

/** Every view loads through the program's own loaders (needs a display: run under Xvfb). */
class ViewsLoadTest {

    /**
     * Classpath folder of the FXML files; each test appends a path below it.
     */
    private static final String VIEWS = "/at/ralrimex/ui/views/";
    /**
     * One server for all four tests, so data created on the server is shared between them.
     */
    private static StubServer stub;

    /**
     * Starts the toolkit once here, so the tests only queue work with onFx.
     */
    @BeforeAll
    static void start() throws Exception {
        stub = StubServer.start(0);
        TestFx.start();
    }

    @AfterAll
    static void stop() {
        stub.stop();
    }

    @Test
    void startupRootOpensTheSetupOnAFreshHome(@TempDir Path dir) throws Exception {
        // Creates a fresh temp home and database; the returned client is not used, only the
        // properties it sets.
        TestClients.client(dir, "Fresh Desk", stub.baseUrl());
        System.clearProperty("ralrimex.baseUrl"); // as on a first start: no usable settings yet
        // Loads on the FX thread through onFx. requireNonNull fails the test at once if the FXML
        // resource is missing.
        Parent root = onFx(() -> new Scene(FXMLLoader.load(Objects.requireNonNull(
                getClass().getResource(VIEWS + "startup/startup-root.fxml")))).getRoot());
        assertNotNull(root.lookup("#baseUrlField"), "setup wizard shown");
    }

    @Test
    void shellSidebarDrawerEveryRouteAndTheDialogsLoad() throws Exception {
        Path dir = Files.createTempDirectory("ralrimex-views"); // kept: the shell's timers go on reading it
        DesktopAppConfig app = TestClients.signedIn(dir, "Views Desk", stub.baseUrl());
        onFx(() -> {
            FXMLLoader shell = new FXMLLoader(getClass().getResource(VIEWS + "shell/app-shell.fxml"));
            new Scene(shell.load());
            assertInstanceOf(AppShellController.class, shell.getController());

            ViewFactory factory = new ViewFactory(app, new SyncAutoTrigger(app.getSyncCoordinator()));
            // Creates every Route with null args, so each route's view must load without
            // arguments.
            for (Route route : Route.values()) {
                assertNotNull(factory.create(route, null).controller(), route.name());
            }
            // These views are outside the Route list, so they are loaded directly and must each
            // produce a controller.
            for (String view : new String[]{"auth/login-view.fxml", "startup/desktop-setup-view.fxml",
                    "sidebar-view.fxml", "conflicts/conflict-drawer.fxml", "rentals/return-line-dialog.fxml",
                    "rentals/select-unit-dialog.fxml", "rentals/select-customer-view.fxml",
                    "rentals/select-product-dialog.fxml"}) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource(VIEWS + view));
                loader.load();
                assertNotNull(loader.getController(), view);
            }
            return null;
        });
    }

    @Test
    void setupWizardConnectsOffTheFxThread(@TempDir Path dir) throws Exception {
        TestClients.client(dir, "Setup Desk", stub.baseUrl());
        Parent view = onFx(() -> FXMLLoader.load(Objects.requireNonNull(
                getClass().getResource(VIEWS + "startup/desktop-setup-view.fxml"))));
        Label status = (Label) view.lookup("#statusLabel");
        // Both clicks and the status read run in one FX task, so nothing else runs on the FX
        // thread in between. Seeing the connecting text means the second click returned before the
        // locations arrived.
        assertEquals("Connecting to server and loading locations...", onFx(() -> {
            Button next = (Button) view.lookup("#nextButton");
            next.fire(); // Welcome -> Server
            ((TextField) view.lookup("#baseUrlField")).setText(stub.baseUrl());
            next.fire(); // the window keeps drawing while the locations load
            return status.getText();
        }));
        ComboBox<?> locations = (ComboBox<?>) view.lookup("#locationComboBox");
        // Polls up to 100 times, 100 ms apart (about 10 seconds), reading the items on the FX
        // thread each time.
        for (int i = 0; i < 100 && onFx(() -> locations.getItems().isEmpty()); i++) {
            Thread.sleep(100);
        }
        // The success text and a non-empty location list show that the background load finished
        // and reported back to the view.
        assertEquals("Server connection successful.", onFx(status::getText));
        assertFalse(onFx(locations::getItems).isEmpty());
    }

    @Test
    void productFormAndDetailsThroughTheRouter() throws Exception {
        Path dir = Files.createTempDirectory("ralrimex-product-views");
        DesktopAppConfig app = TestClients.signedIn(dir, "Product Desk", stub.baseUrl());
        app.getCategoryService().create("Werkzeug", null);
        TestClients.sync(app);
        ProductService ps = app.getProductService();
        // The host is made on the test thread; its Scene and the router are created on the FX
        // thread.
        StackPane host = new StackPane();
        AppRouter router = onFx(() -> {
            new Scene(host);
            ViewFactory factory = new ViewFactory(app, new SyncAutoTrigger(app.getSyncCoordinator()));
            AppRouter r = new AppRouter(host, factory);
            factory.setRouter(r);
            return r;
        });

        // more available than in stock: refused before the product is saved
        Parent form = onFx(() -> {
            router.go(Route.ADD_PRODUCT);
            Parent f = (Parent) host.getChildren().get(0);
            ((TextField) f.lookup("#nameField")).setText("Leiter");
            ((ComboBox<?>) f.lookup("#categoryComboBox")).getSelectionModel().selectFirst();
            ((TextField) f.lookup("#quantityTotalField")).setText("3");
            ((TextField) f.lookup("#quantityAvailableField")).setText("5");
            save(f);
            return f;
        });
        assertEquals("Verfügbare Menge darf nicht größer als Gesamtmenge sein.",
                onFx(() -> ((Label) form.lookup("#infoLabel")).getText()));
        // The refused save stored nothing, so the product query still returns an empty list.
        assertEquals(List.of(), ps.findFiltered("", "ALLE", "ALLE", "ID"));
        onFx(() -> {
            ((TextField) form.lookup("#quantityAvailableField")).setText("3");
            save(form);
            return null;
        });
        ProductLocal leiter = ps.findFiltered("", "ALLE", "ALLE", "ID").get(0);
        assertEquals(3, ps.getTotal(leiter));

        // with 2 of 3 out, a cut to 1 is refused (the stock could not follow); a cut to 2 is taken
        app.getInventoryService().postAvailabilityDelta(leiter.getLocalId(), null, -2, "CHECKOUT",
                null, null, null, null, null, null);
        Parent edit = onFx(() -> {
            router.go(Route.EDIT_PRODUCT, new ProductEditArgs(leiter.getLocalId()));
            Parent f = (Parent) host.getChildren().get(0);
            ((TextField) f.lookup("#quantityTotalField")).setText("1");
            save(f);
            return f;
        });
        assertEquals("Gesamtmenge darf nicht kleiner sein als die aktuell nicht verfügbare Menge.",
                onFx(() -> ((Label) edit.lookup("#infoLabel")).getText()));
        onFx(() -> {
            ((TextField) edit.lookup("#quantityTotalField")).setText("2");
            save(edit);
            return null;
        });
        assertEquals(2, ps.getTotal(leiter));
        // A total of 2 with 2 out leaves 0 available.
        assertEquals(0, ps.getAvailable(leiter));

        // a serialized product without units becomes pooled when the box is cleared
        CategoryLocal cat = app.getCategoryService().findByName("Werkzeug");
        // Created with serialized set to true and no units added, which is the state the edit
        // below starts from.
        long drill = ps.create("Bohrmaschine", null, cat.getServerId(), cat.getName(), "ACTIVE", true, null).getLocalId();
        onFx(() -> {
            router.go(Route.EDIT_PRODUCT, new ProductEditArgs(drill));
            Parent f = (Parent) host.getChildren().get(0);
            ((CheckBox) f.lookup("#serializedCheckBox")).setSelected(false);
            save(f);
            return null;
        });
        assertFalse(ps.findById(drill).isSerialized());

        // a details view left for another screen no longer reloads on conflict changes
        Label name = onFx(() -> {
            router.go(Route.PRODUCT_DETAILS, new ProductDetailsArgs(leiter.getLocalId()));
            Label l = (Label) host.getChildren().get(0).lookup("#productNameLabel");
            router.go(Route.CATEGORIES);
            return l;
        });
        ps.update(leiter, "Leiter XL", null, cat.getServerId(), cat.getName(), "ACTIVE", false, null);
        // Renames the product and then fires the event from the test thread.
        ConflictEventBus.fireConflictsChanged();
        // The read is queued after fireConflictsChanged, so it sees the label after any reload the
        // event queued; the label still shows the old name.
        assertEquals("Produkt: Leiter", onFx(name::getText));
    }

    /**
     * Fires the first node with the button style class whose text is "Speichern". orElseThrow
     * fails the test when there is none.
     */
    private static void save(Parent form) {
        form.lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> "Speichern".equals(b.getText())).findFirst().orElseThrow().fire();
    }
}
