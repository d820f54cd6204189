/*
 * Lets the user pick one customer from a filtered, sorted and paged table, then hands the choice
 * to a callback and closes the window. FXML setup prepares the columns and filter controls, and
 * setting the service runs the first load. After that, each change to search, status or sort
 * re-reads all customers, filters and sorts them into the filtered list, and rebuilds the
 * pagination. Selecting a row, by button or double-click, passes it to the handler and closes the
 * stage.
 */
package at.ralrimex.ui.controllers.rentals;

import at.ralrimex.core.models.CustomerLocal;
import at.ralrimex.core.services.CustomerService;
import at.ralrimex.ui.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

public class SelectCustomerController {

    @FXML private BorderPane root;

    @FXML private Label pageTitle;
    @FXML private Label pageSubtitle;

    @FXML private TextField searchCustomerField;
    @FXML private ComboBox<String> statusComboBox;
    @FXML private ComboBox<String> sortComboBox;

    @FXML private TableView<CustomerLocal> customerTable;

    @FXML private TableColumn<CustomerLocal, Long> colId;
    @FXML private TableColumn<CustomerLocal, String> colName;
    @FXML private TableColumn<CustomerLocal, String> colEmail;
    @FXML private TableColumn<CustomerLocal, String> colAddress;
    @FXML private TableColumn<CustomerLocal, String> colStatus;

    @FXML private Pagination pagination;
    @FXML private Label customerCountLabel;

    @FXML private Button cancelButton;
    @FXML private Button selectButton;

    private CustomerService customerService;

    private Stage dialogStage;
    private Consumer<CustomerLocal> selectionHandler;

    private static final int PAGE_SIZE = 20;

    /**
     * Result of the last reloadFiltered run, already filtered and sorted; it is only replaced
     * whole, and createPage slices it per page.
     */
    private List<CustomerLocal> filtered = new ArrayList<>();

    // wird von außen gesetzt
    public void setCustomerService(CustomerService service) {
        this.customerService = Objects.requireNonNull(service);
        // The first load happens here because reloadFiltered does nothing while the service is
        // null, so the table stays empty until this setter runs.
        reloadFiltered();
    }

    public void setDialogStage(Stage stage) {
        this.dialogStage = stage;
    }

    public void setSelectionHandler(Consumer<CustomerLocal> handler) {
        this.selectionHandler = handler;
    }

    @FXML
    public void initialize() {
        pageTitle.setText("Alle Kunden");
        pageSubtitle.setText("Wählen Sie einen Kunden");

        setupTable();
        setupFilters();

        // Stays disabled until a row is selected; the listener enables it, and disables it again
        // whenever the selection is cleared.
        selectButton.setDisable(true);
        customerTable.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> {
            selectButton.setDisable(newV == null);
        });
    }

    private void setupTable() {
        colId.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().getLocalId()));

        colName.setCellValueFactory(c -> {
            CustomerLocal cl = c.getValue();
            // Both parts go through nvl and trim, so a missing first name yields just the last
            // name, with no leading space and no "null" text.
            String name = (nvl(cl.getFirstName()) + " " + nvl(cl.getLastName())).trim();
            return new ReadOnlyObjectWrapper<>(name);
        });

        colEmail.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(nvl(c.getValue().getEmail())));
        colAddress.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(buildAddress(c.getValue())));
        colStatus.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().getStatus()));

        customerTable.setRowFactory(tv -> {
            TableRow<CustomerLocal> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                // Clicks on the filler rows below the last customer are ignored; only a
                // primary-button double-click on a filled row selects and closes.
                if (row.isEmpty()) return;
                if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
                    select(row.getItem());
                }
            });
            return row;
        });
    }

    private void setupFilters() {
        statusComboBox.getItems().setAll("ALLE", "ACTIVE", "INACTIVE", "BLOCKED");
        statusComboBox.getSelectionModel().select("ALLE");

        sortComboBox.getItems().setAll("ID", "Name", "E-Mail", "Status");
        sortComboBox.getSelectionModel().select("Name");

        searchCustomerField.textProperty().addListener((obs, o, n) -> reloadFiltered());
        statusComboBox.valueProperty().addListener((obs, o, n) -> reloadFiltered());
        sortComboBox.valueProperty().addListener((obs, o, n) -> reloadFiltered());
    }

    private void reloadFiltered() {
        if (customerService == null) return;

        List<CustomerLocal> all = customerService.listCustomers();

        // The null checks fall back to an empty search, "ALLE" and "Name" when the controls are
        // not injected.
        String search = (searchCustomerField != null)
                ? nvl(searchCustomerField.getText()).trim().toLowerCase()
                : "";

        String status = (statusComboBox != null) ? statusComboBox.getValue() : "ALLE";
        String sort = (sortComboBox != null) ? sortComboBox.getValue() : "Name";

        // Names and e-mail are matched case-insensitively as substrings, and the id as decimal
        // text, so searching "12" also finds id 112.
        if (!search.isBlank()) {
            all = all.stream().filter(c ->
                    String.valueOf(c.getLocalId()).contains(search)
                            || nvl(c.getFirstName()).toLowerCase().contains(search)
                            || nvl(c.getLastName()).toLowerCase().contains(search)
                            || nvl(c.getEmail()).toLowerCase().contains(search)
            ).toList();
        }

        // "ALLE" in any case, or a null value, means no status filter; otherwise statuses must
        // match ignoring case, with null treated as empty.
        if (status != null && !"ALLE".equalsIgnoreCase(status)) {
            all = all.stream()
                    .filter(c -> status.equalsIgnoreCase(nvl(c.getStatus())))
                    .toList();
        }

        // The e-mail and status keys are lower-cased with null as empty, so customers without a
        // value sort first.
        all = switch (sort) {
            case "ID" -> all.stream()
                    .sorted(java.util.Comparator.comparing(CustomerLocal::getLocalId))
                    .toList();
            case "E-Mail" -> all.stream()
                    .sorted(java.util.Comparator.comparing(c -> nvl(c.getEmail()).toLowerCase()))
                    .toList();
            case "Status" -> all.stream()
                    .sorted(java.util.Comparator.comparing(c -> nvl(c.getStatus()).toLowerCase()))
                    .toList();
            // "Name" and any unlisted value sort by last name, then first name, lower-cased, so
            // "Mayer Zoe" comes before "Müller Anna", which comes before "Müller Bernd".
            default -> all.stream()
                    .sorted(java.util.Comparator.comparing(c ->
                            (nvl(c.getLastName()) + " " + nvl(c.getFirstName())).toLowerCase()
                    ))
                    .toList();
        };

        this.filtered = all;
        setupPagination();
    }

    private void setupPagination() {
        int total = filtered.size();
        customerCountLabel.setText(total + " Kunden");

        // At least one page is kept even for an empty list; for example, 45 customers give ceil(45
        // / 20.0) = 3 pages and 0 customers give 1.
        int pages = Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
        pagination.setPageCount(pages);
        pagination.setPageFactory(this::createPage);
        pagination.setCurrentPageIndex(0);
    }

    /**
     * For index 2 with 45 customers this shows items 40 to 44, because to is capped at the list
     * size, and an empty list gives the slice 0 to 0. The same table node is returned for every
     * page.
     */
    private Parent createPage(int index) {
        int from = index * PAGE_SIZE;
        int to = Math.min(from + PAGE_SIZE, filtered.size());

        customerTable.getItems().setAll(filtered.subList(from, to));
        return customerTable;
    }

    @FXML
    private void onShowAll() {
        searchCustomerField.clear();
        statusComboBox.getSelectionModel().select("ALLE");
        sortComboBox.getSelectionModel().select("Name");
        // Called explicitly because the listeners fire only on real changes; if all three controls
        // already hold their defaults, this is the only reload.
        reloadFiltered();
    }

    @FXML
    private void onSelect() {
        CustomerLocal selected = customerTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            Alert a = new Alert(Alert.AlertType.INFORMATION, "Bitte zuerst einen Kunden auswählen.");
            a.setHeaderText(null);
            DialogUtils.attachOwner(a, customerTable);
            a.showAndWait();
            return;
        }
        select(selected);
    }

    @FXML
    private void onCancel() {
        close();
    }

    private void select(CustomerLocal customer) {
        // The customer goes to the handler before the window closes; without a handler the dialog
        // still closes, with no result.
        if (selectionHandler != null) selectionHandler.accept(customer);
        close();
    }

    private void close() {
        if (dialogStage != null) {
            dialogStage.close();
            return;
        }
        // Fallback when no dialog stage was given; nothing happens if root is not yet in a scene.
        if (root != null && root.getScene() != null) {
            ((Stage) root.getScene().getWindow()).close();
        }
    }

    private String nvl(String s) {
        return s == null ? "" : s;
    }

    private String buildAddress(CustomerLocal customer) {
        String street = nvl(customer.getAddressLine());
        String zipCity = (nvl(customer.getZipCode()) + " " + nvl(customer.getCity())).trim();
        // For example, "Main St 5" with "1234 Town" becomes "Main St 5, 1234 Town"; a dash is
        // shown when both are blank, and a missing part leaves just the other.
        if (street.isBlank() && zipCity.isBlank()) return "—";
        if (street.isBlank()) return zipCity;
        if (zipCity.isBlank()) return street;
        return street + ", " + zipCity;
    }
}
