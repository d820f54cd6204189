/*
 * Shows the locally stored customers in one table, filtered by search text and status, sorted by
 * the chosen key, and split into pages of twenty. Once the FXML fields are injected,
 * setCustomerService fills the filter choices, hooks their listeners and runs reloadFiltered.
 * reloadFiltered rebuilds the shared `filtered` list from the service, and setupPagination points
 * the Pagination at createPage, which copies one slice of that list into the single table. The row
 * icons either route to the customer form or confirm a delete, which is followed by a sync request
 * and a reload. Conflict events also trigger a reload, and registration on the event bus follows
 * whether the table is in a scene.
 */
package at.ralrimex.ui.controllers.customers;

import at.ralrimex.core.models.CustomerLocal;
import at.ralrimex.core.services.CustomerService;
import at.ralrimex.core.sync.event.ConflictEventBus;
import at.ralrimex.ui.nav.AppRouter;
import at.ralrimex.ui.nav.Navigable;
import at.ralrimex.ui.nav.Route;
import at.ralrimex.ui.nav.args.CustomerDetailsArgs;
import at.ralrimex.ui.sync.SyncAutoTrigger;
import at.ralrimex.ui.utils.DialogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Receives conflict notifications through ConflictEventBus.Listener and the navigation router
 * through Navigable.
 */
public class CustomerController implements ConflictEventBus.Listener, Navigable {

    /* ================= FXML ================= */
    @FXML private TableView<CustomerLocal> customerTable;
    @FXML private TableColumn<CustomerLocal, Long> colId;
    @FXML private TableColumn<CustomerLocal, String> colName;
    @FXML private TableColumn<CustomerLocal, String> colEmail;
    @FXML private TableColumn<CustomerLocal, String> colStatus;
    /**
     * Typed Void because this column carries no cell value; its cells only render the action
     * icons.
     */
    @FXML private TableColumn<CustomerLocal, Void> colActions;

    @FXML private TextField searchField;
    /**
     * The entry "ALLE" means no status filter; the other entries are compared with the customer
     * status ignoring case.
     */
    @FXML private ComboBox<String> statusComboBox;
    @FXML private ComboBox<String> sortComboBox;

    @FXML private Pagination pagination;
    @FXML private Label customerCountLabel;

    /* ================= SERVICE ================= */
    private CustomerService customerService;
    private SyncAutoTrigger syncAutoTrigger;
    /**
     * Must be set before any navigation action runs, because the add, view and edit handlers call
     * it directly.
     */
    private AppRouter router;

    /* ================= STATE ================= */
    private static final int PAGE_SIZE = 20;
    /**
     * The complete filtered and sorted result, not one page; each reload replaces it with a new
     * list, and createPage only reads slices of it.
     */
    private List<CustomerLocal> filtered = new ArrayList<>();

    /* ================= NAVIGATION ================= */


    @Override
    public void setRouter(AppRouter router) {
        this.router = router;
    }

    public void setCustomerService(CustomerService service) {
        this.customerService = Objects.requireNonNull(service);
        // Filters are set up before the first reload, so the default selections "ALLE" and "ID"
        // already apply to the first pass.
        setupFilters();
        reloadFiltered();
    }

    public void setSyncAutoTrigger(SyncAutoTrigger trigger) {
        this.syncAutoTrigger = trigger;
    }

    /* ================= INIT ================= */
    @FXML
    public void initialize() {
        setupTableColumns();
        // Registers once at load; from then on the scene listener below decides whether the
        // controller stays registered.
        ConflictEventBus.register(this);
        // Der Router ersetzt die Ansicht beim Navigieren und zeigt sie nie wieder an: dann abmelden;
        // createPage hängt die Tabelle nur kurz in eine neue Seite um: dann wieder anmelden
        customerTable.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) ConflictEventBus.unregister(this);
            else ConflictEventBus.register(this);
        });
    }

    private void setupTableColumns() {

        colId.setCellValueFactory(c ->
                new ReadOnlyObjectWrapper<>(c.getValue().getLocalId())
        );

        // A null name part becomes an empty string, so a customer with only a first name shows as
        // "Anna " with a trailing space.
        colName.setCellValueFactory(c ->
                new ReadOnlyObjectWrapper<>(
                        safe(c.getValue().getFirstName()) + " " +
                                safe(c.getValue().getLastName())
                )
        );

        colEmail.setCellValueFactory(c ->
                new ReadOnlyObjectWrapper<>(safe(c.getValue().getEmail()))
        );

        colStatus.setCellValueFactory(c ->
                new ReadOnlyObjectWrapper<>(safe(c.getValue().getStatus()))
        );

        addActionsColumn();
    }

    /* ================= ACTIONS COLUMN (UI only) ================= */
    private void addActionsColumn() {
        // Each cell builds its three icons and their box once and reuses them for whatever row it
        // later displays.
        colActions.setCellFactory(col -> new TableCell<>() {

            private final ImageView viewIcon   = icon("eye.png");
            private final ImageView editIcon   = icon("Edit.png");
            private final ImageView deleteIcon = icon("Trash.png");

            private final HBox box = new HBox(10, viewIcon, editIcon, deleteIcon);

            {
                // The row is looked up when the click happens, not when the handler is attached,
                // because a reused cell can move to another row.
                viewIcon.setOnMouseClicked(e -> onView(getRow()));
                editIcon.setOnMouseClicked(e -> onEdit(getRow()));
                deleteIcon.setOnMouseClicked(e -> onDelete(getRow()));
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                setGraphic(empty ? null : box);
            }

            private CustomerLocal getRow() {
                // Returns null for indexes outside the current page items, and the three action
                // handlers ignore null.
                if (getIndex() < 0 || getIndex() >= getTableView().getItems().size()) return null;
                return getTableView().getItems().get(getIndex());
            }
        });
    }

    private ImageView icon(String name) {
        // Loads the icon from the classpath; a missing file makes requireNonNull throw before any
        // image is built.
        ImageView iv = new ImageView(
                new Image(Objects.requireNonNull(
                        getClass().getResource("/at/ralrimex/ui/icons/" + name)
                ).toExternalForm())
        );
        // Only the width is fixed; with the ratio preserved, the height scales to match.
        iv.setFitWidth(18);
        iv.setPreserveRatio(true);
        iv.getStyleClass().add("icon-button");
        return iv;
    }

    /* ================= FILTER & SORT ================= */

    private void setupFilters() {

        // Filled only when empty, so a second call does not reset the user's current selection.
        if (statusComboBox.getItems().isEmpty()) {
            statusComboBox.getItems().setAll("ALLE", "ACTIVE", "INACTIVE", "BLOCKED");
            statusComboBox.getSelectionModel().select("ALLE");
        }

        if (sortComboBox.getItems().isEmpty()) {
            sortComboBox.getItems().setAll("ID", "Name", "Email", "Status");
            sortComboBox.getSelectionModel().select("ID");
        }

        searchField.textProperty().addListener((o, a, b) -> reloadFiltered());
        statusComboBox.valueProperty().addListener((o, a, b) -> reloadFiltered());
        sortComboBox.valueProperty().addListener((o, a, b) -> reloadFiltered());
    }

    public void reloadFiltered() {
        // Does nothing until the service is set, so listener events fired earlier are harmless.
        if (customerService == null) return;

        // Always starts again from the service's full list, so the filters never narrow an already
        // filtered result.
        List<CustomerLocal> all = customerService.listCustomers();

        String search = searchField != null ? searchField.getText() : null;
        // The query is trimmed and lowercased, then matched as a substring of the first name, last
        // name or email; " MAI " becomes "mai" and matches "Maier".
        if (search != null && !search.isBlank()) {
            String s = search.trim().toLowerCase();
            all = all.stream().filter(c ->
                    contains(c.getFirstName(), s) ||
                            contains(c.getLastName(), s) ||
                            contains(c.getEmail(), s)
            ).toList();
        }

        String status = statusComboBox != null ? statusComboBox.getValue() : null;
        if (status != null && !"ALLE".equals(status)) {
            all = all.stream()
                    .filter(c -> status.equalsIgnoreCase(c.getStatus()))
                    .toList();
        }

        String sort = sortComboBox != null ? sortComboBox.getValue() : "ID";
        all = switch (sort) {
            // Sorts by last name, then first name, ignoring case, so "Maier anna" comes before
            // "Maier Bernd".
            case "Name" -> all.stream()
                    .sorted(Comparator.comparing(c -> (safe(c.getLastName()) + " " + safe(c.getFirstName())).toLowerCase()))
                    .toList();
            case "Email" -> all.stream()
                    .sorted(Comparator.comparing(c -> safe(c.getEmail()).toLowerCase()))
                    .toList();
            case "Status" -> all.stream()
                    .sorted(Comparator.comparing(c -> safe(c.getStatus()).toLowerCase()))
                    .toList();
            // Any other value, including "ID", sorts by local id.
            default -> all.stream()
                    .sorted(Comparator.comparing(CustomerLocal::getLocalId))
                    .toList();
        };

        filtered = all;
        setupPagination();
    }

    /* ================= PAGINATION ================= */

    private void setupPagination() {
        int total = filtered.size();
        customerCountLabel.setText(total + " Kunden");

        // The page count is rounded up and at least one; 45 customers give ceil(2.25) = 3 pages,
        // and 0 customers give one empty page.
        int pages = Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
        pagination.setPageCount(pages);
        // createPage reads `filtered` on every call, so each page reflects the most recent reload.
        pagination.setPageFactory(this::createPage);
    }

    private Parent createPage(int index) {
        // For page index 2 with 45 customers, from = 40 and to = min(60, 45) = 45, so five rows
        // are shown.
        int from = index * PAGE_SIZE;
        int to = Math.min(from + PAGE_SIZE, filtered.size());
        // The same table is reused for every page; only its items are replaced with the slice.
        customerTable.getItems().setAll(filtered.subList(from, to));
        VBox wrapper = new VBox(customerTable);
        wrapper.setFillWidth(true);
        return wrapper;
    }

    /* ================= FXML EVENTS ================= */

    @FXML
    private void onAddCustomer() {
        // No arguments are passed, so the form opens for a new customer.
        router.go(Route.ADD_CUSTOMER);
    }

    private void onView(CustomerLocal c) {
        if (c == null) return;

        // View passes true and edit passes false, both with the customer's local id, to the same
        // route.
        router.go(
                Route.ADD_CUSTOMER,
                new CustomerDetailsArgs(c.getLocalId(), true)
        );
    }

    private void onEdit(CustomerLocal c) {
        if (c == null) return;

        router.go(
                Route.ADD_CUSTOMER,
                new CustomerDetailsArgs(c.getLocalId(), false)
        );
    }

    private void onDelete(CustomerLocal c) {
        if (c == null) return;

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setHeaderText("Kunde löschen?");
        confirm.setContentText(
                "Möchten Sie \"" +
                        safe(c.getFirstName()) + " " + safe(c.getLastName()) +
                        "\" wirklich löschen?"
        );

        DialogUtils.attachOwner(confirm, customerTable);

        // Closing the dialog without choosing a button counts as cancel, so the customer is not
        // deleted.
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }

        // The customer is deleted before the sync request and the reload, so the reloaded list no
        // longer contains it.
        customerService.deleteCustomer(c);

        /** Sync nach User-Action */
        if (syncAutoTrigger != null) {
            syncAutoTrigger.requestSync();
        }

        reloadFiltered();
    }

    /* ================= INTERNAL FXML ================= */

    @FXML public void onSearchChanged(KeyEvent keyEvent) { reloadFiltered(); }
    @FXML public void onStatusFilterChanged() { reloadFiltered(); }
    @FXML public void onSortChanged() { reloadFiltered(); }
    /**
     * With no row selected, the selected item is null and the shared handler returns without
     * acting.
     */
    @FXML public void onViewCustomer() { onView(customerTable.getSelectionModel().getSelectedItem()); }
    @FXML public void onEditCustomer() { onEdit(customerTable.getSelectionModel().getSelectedItem()); }
    @FXML public void onDelete() { onDelete(customerTable.getSelectionModel().getSelectedItem()); }
    @FXML public void onRefresh() { reloadFiltered(); }

    /* ================= HELPERS ================= */

    private boolean contains(String value, String search) {
        // Only the value is lowercased here; the caller must pass a search string that is already
        // lowercase.
        return value != null && value.toLowerCase().contains(search);
    }

    private String safe(String s) {
        return s == null ? "" : s;
    }

    @Override
    public void onConflictsChanged() {
        // The reload is deferred to the JavaFX application thread because it changes controls,
        // whichever thread delivered the event.
        Platform.runLater(this::reloadFiltered);
    }
}
