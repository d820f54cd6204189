/*
 * Drives the rental cart screen by picking one current rental on each route, optionally adding a
 * line to it, and then filling the header, the line table and the finalize button from it. The
 * rental is either an existing one or the open draft, which is reused or created. Every handler
 * works on the shared rental field. Header edits are written through updateDraftHeader and the
 * rental is then reloaded. All setters must run before onRoute, while initialize only wires
 * controls, because the FXML loader calls it before any service is set. Each line change reloads
 * the table and recomputes whether finalize is enabled.
 */
package at.ralrimex.ui.controllers.rentals;

import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.models.RentalLineLocal;
import at.ralrimex.core.models.RentalLocal;
import at.ralrimex.core.models.ui.RentalLineView;
import at.ralrimex.core.services.CustomerService;
import at.ralrimex.core.services.ProductService;
import at.ralrimex.core.services.RentalService;
import at.ralrimex.ui.nav.AppRouter;
import at.ralrimex.ui.nav.Navigable;
import at.ralrimex.ui.nav.RouteArgs;
import at.ralrimex.ui.nav.RouteAware;
import at.ralrimex.ui.nav.args.RentalCartArgs;
import at.ralrimex.ui.nav.args.RentalCartArgsForProduct;
import at.ralrimex.ui.nav.args.RentalCartArgsForUnit;
import at.ralrimex.ui.sync.SyncAutoTrigger;
import at.ralrimex.ui.utils.DialogUtils;

import java.time.ZoneOffset;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Controller for rental-cart-view.fxml.
 *
 * Supports three start modes (plus a default draft fallback):
 * - Open existing rental by localId
 * - Start active cart from product without selecting unit yet
 * - Start active cart directly from a selected unit
 */
public class RentalCartController implements Navigable, RouteAware<RouteArgs> {

    // --- Header ---
    @FXML private Label customerLabel;
    /**
     * The pickers hold plain dates; they are converted to and from OffsetDateTime at the start of
     * the day in UTC when saved and loaded.
     */
    @FXML private DatePicker checkoutPicker;
    @FXML private DatePicker duePicker;
    @FXML private TextField notesField;

    // --- Lines ---
    @FXML private TableView<RentalLineView> lineTable;
    @FXML private TableColumn<RentalLineView, String> colProduct;
    @FXML private TableColumn<RentalLineView, String> colUnit;
    @FXML private TableColumn<RentalLineView, Integer> colQty;
    @FXML private TableColumn<RentalLineView, String> colStatus;
    @FXML private TableColumn<RentalLineView, String> colDue;

    /**
     * These Void columns carry no cell value; their cells only host buttons and find their row
     * through getIndex when clicked or redrawn.
     */
    @FXML private TableColumn<RentalLineView, Void> colQtyActions;
    @FXML private TableColumn<RentalLineView, Void> colActions;

    /**
     * Enabled only when the rental has a customer and at least one non-deleted line, as computed
     * in refreshFinalizeState.
     */
    @FXML private Button finalizeButton;

    // --- Injected services ---
    private AppRouter router;
    /**
     * Set through the setters below; requireInjected checks all of them and the router before any
     * route is handled.
     */
    private RentalService rentalService;
    private ProductService productService;
    private CustomerService customerService;
    private SyncAutoTrigger syncAutoTrigger;

    // --- State ---
    private RentalLocal rental;
    /**
     * Holds the arguments of the last handled route, so a repeated onRoute with equal arguments
     * does not reload or add another line.
     */
    private RouteArgs lastArgs;
    /**
     * Stays true while loadHeader writes into the controls, so the listeners fired by those writes
     * do not persist the half-loaded header.
     */
    private boolean headerLoading = false;

    @Override
    public void setRouter(AppRouter router) {
        this.router = router;
    }

    public void setRentalService(RentalService rentalService) {
        this.rentalService = rentalService;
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

    /**
     * The FXML loader calls this before the services are set, so only UI wiring happens here and
     * data loading waits for onRoute.
     */
    @FXML
    private void initialize() {
        configureTable();
        configureHeaderBindings();
    }

    @Override
    public void onRoute(RouteArgs args) {
        // Throws IllegalStateException before lastArgs is updated, so a failed call leaves the
        // previous arguments recorded.
        requireInjected();

        // Because the argument types are records, equality compares their components: a second
        // RentalCartArgs(5) is ignored, while RentalCartArgs(6) loads again. A null args is never
        // skipped here.
        if (lastArgs != null && lastArgs.equals(args)) return;
        lastArgs = args;

        handleRoute(args);
    }

    // ----------------- Navigation Logic -----------------

    /*
     * handleRoute():
     * Interpret incoming RouteArgs and decide how the cart UI should start.
     *
     * Supported modes:
     * - RentalCartArgs(rentalLocalId):
     *     Open an existing rental by localId.
     *
     * - RentalCartArgsForProduct(productLocalId, quantity):
     *     Start an active cart directly from a product flow.
     *     This will:
     *        - reuse the open draft or create a new one
     *        - add the product line immediately
     *
     * - RentalCartArgsForUnit(unitLocalId):
     *     Start an active cart directly from a selected serialized unit.
     *
     * - Fallback:
     *     Create / reuse the default open draft.
     */
    private void handleRoute(RouteArgs args) {
        // The patterns are tested in order and the first match returns; null or any other type
        // falls through every test to openEmptyDraft.
        if (args instanceof RentalCartArgs(long rentalLocalId)) {
            openExistingRental(rentalLocalId);
            return;
        }

        if (args instanceof RentalCartArgsForProduct(long productLocalId, int quantity)) {
            startFromProduct(productLocalId, quantity);
            return;
        }

        // The unit id stays a boxed Long and is passed unchanged to findUnitbyId.
        if (args instanceof RentalCartArgsForUnit(Long unitLocalId)) {
            startFromUnit(unitLocalId);
            return;
        }

        openEmptyDraft();
    }

    // ----------------- Open Modes -----------------

    private void openExistingRental(long rentalLocalId) {
        // refreshView reads the rental's fields and id, so this lookup decides what the whole view
        // shows.
        this.rental = rentalService.findByLocalId(rentalLocalId);
        refreshView();
    }

    /*
     * Start cart from a selected product:
     * - If a draft is already open, reuse it
     * - Otherwise create a new draft
     * - Then add the product to the cart
     */
    private void startFromProduct(long productLocalId, int quantity) {
        try {
            // The draft is stored in the field before addLine runs, so if addLine throws, the
            // rental still points at the draft, the view is not refreshed, and only the message is
            // shown.
            this.rental = rentalService.getOrCreateOpenDraft();
            // A null unit id adds a pooled line with the quantity carried in the route arguments.
            rentalService.addLine(rental, productLocalId, null, quantity);
            refreshView();
        } catch (Exception e) {
            showInfo(e.getMessage());
        }
    }

    /*
     * Start cart from a selected unit:
     * - If a draft is already open, reuse it
     * - Otherwise create a new draft
     * - Then add the selected unit to the cart
     */
    private void startFromUnit(Long unitLocalId) {
        try {

            this.rental = rentalService.getOrCreateOpenDraft();

            // The draft is already assigned at this point, so a missing unit leaves the field set
            // to the draft with only the info alert shown.
            ProductUnitLocal unit = productService.findUnitbyId(unitLocalId);
            if (unit == null) {
                showInfo("Gerät/Einheit nicht gefunden.");
                return;
            }

            // Units are always added with quantity 1, and the product id is taken from the unit
            // itself.
            rentalService.addLine(rental, unit.getProductLocalId(), unit.getLocalId(), 1);
            refreshView();
        } catch (Exception e) {
            showInfo(e.getMessage());
        }
    }

    private void openEmptyDraft() {
        this.rental = rentalService.getOrCreateOpenDraft();
        refreshView();
    }

    /**
     * The header comes first, then the lines; refreshFinalizeState queries the lines again on its
     * own rather than using the table.
     */
    private void refreshView() {
        loadHeader();
        loadLines();
        refreshFinalizeState();
    }

    private void requireInjected() {
        // Each missing dependency gets its own message, so the first absent one named is the one
        // reported.
        if (rentalService == null) throw new IllegalStateException("RentalService not injected.");
        if (productService == null) throw new IllegalStateException("ProductService not injected.");
        if (customerService == null) throw new IllegalStateException("CustomerService not injected.");
        if (router == null) throw new IllegalStateException("Router not injected.");
        if (syncAutoTrigger == null) throw new IllegalStateException("SyncAutoTrigger not injected.");
    }

    // ----------------- Header UI -----------------

    private void configureHeaderBindings() {
        // Any change to a date saves immediately, while notes are saved only when the field loses
        // focus, so typing does not write on every keystroke.
        checkoutPicker.valueProperty().addListener((obs, oldVal, newVal) -> persistHeaderIfReady());
        duePicker.valueProperty().addListener((obs, oldVal, newVal) -> persistHeaderIfReady());
        notesField.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (!isFocused) persistHeaderIfReady();
        });
    }

    private void loadHeader() {
        // Set before setValue and setText because those calls fire the listeners; the finally
        // block clears it even if a getter throws.
        headerLoading = true;
        try {
            // Shows the resolved customer name, or a placeholder text when no customer is
            // assigned.
            customerLabel.setText(
                    rental.getCustomerLocalId() != null
                            ? resolveCustomerDisplayName(rental.getCustomerLocalId())
                            : "Kein Kunde gewählt"
            );
            // OffsetDateTime -> LocalDate (einfach)
            checkoutPicker.setValue(rental.getCheckoutDate().toLocalDate());
            // toLocalDate keeps the calendar date in the value's own offset, with no zone
            // conversion.
            duePicker.setValue(rental.getDueDate().toLocalDate());

            notesField.setText(rental.getNotes());
        } finally {
            headerLoading = false;
        }
    }

    private void persistHeaderIfReady() {
        // Skips writes during loading and before any route has set a rental.
        if (headerLoading || rental == null) return;
        // Both dates are required before saving, but the notes text is passed as is.
        if (checkoutPicker.getValue() == null || duePicker.getValue() == null) return;

        // LocalDate -> OffsetDateTime (UTC Startzeit)
        rentalService.updateDraftHeader(
                rental,
                checkoutPicker.getValue().atStartOfDay().atOffset(ZoneOffset.UTC),
                duePicker.getValue().atStartOfDay().atOffset(ZoneOffset.UTC),
                notesField.getText()
        );

        // rental neu laden, damit UI/State konsistent bleibt
        rental = rentalService.findByLocalId(rental.getLocalId());
    }

    /**
     * Any exception from the lookup falls back to the id: customer 42 is shown as "Kunde #42".
     */
    private String resolveCustomerDisplayName(Long customerLocalId) {
        try {
            return customerService.getDisplayNameByLocalId(customerLocalId);
        } catch (Exception e) {
            return "Kunde #" + customerLocalId; // Fallback if customer lookup fails
        }
    }

    // ----------------- Lines UI -----------------

    private void loadLines() {
        // Deleted lines are filtered out, and each remaining line makes its own product lookup,
        // plus a unit lookup when it is serialized.
        List<RentalLineLocal> lines = rentalService.findLinesByRentalLocalId(rental.getLocalId());
        List<RentalLineView> views = lines.stream()
                .filter(l -> !l.isDeleted())
                .map(line -> {
                    ProductLocal product = productService.findById(line.getProductLocalId());
                    // A product that is not found is shown by id, for example "Produkt #7".
                    String productName = (product != null) ? product.getName() : "Produkt #" + line.getProductLocalId();

                    // A dash is shown unless the line is serialized and has a unit id.
                    String unitName = "—";
                    if (line.isSerialized() && line.getProductUnitLocalId() != null) {
                        ProductUnitLocal unit = productService.findUnitbyId(line.getProductUnitLocalId());
                        unitName = (unit != null) ? unit.getDisplayName() : "Unit #" + line.getProductUnitLocalId();
                    }
                    // The line's own due date wins, then the rental's due date, then a dash when
                    // neither is set.
                    String effectiveDueDate = line.getLineDueDate() != null
                            ? line.getLineDueDate().toLocalDate().toString()
                            : (rental.getDueDate() != null ? rental.getDueDate().toLocalDate().toString() : "—");

                    return new RentalLineView(line, productName, unitName, effectiveDueDate);
                })
                .toList();

        // Replacing all items makes the table redraw its cells, so updateItem recomputes every
        // button state from the new lines.
        lineTable.getItems().setAll(views);
    }

    private void configureTable() {
        // Each wrapper is built fresh per cell with no live binding, so values change only after
        // loadLines replaces the items.
        colProduct.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().getProductName()));
        colUnit.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().getUnitName()));
        colQty.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().getQuantity()));
        colStatus.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().getStatus()));
        colDue.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().getEffectiveDueDate()));
        // Each cell owns one minus and plus pair and is reused across rows; the handlers resolve
        // the row through getIndex at click time, not at creation.
        colQtyActions.setCellFactory(column -> new TableCell<>() {
            private final Button minusBtn = new Button("\u2212");
            private final Button plusBtn = new Button("+");
            private final HBox box = new HBox(6, minusBtn, plusBtn);

            {
                minusBtn.getStyleClass().add("secondary-button");
                plusBtn.getStyleClass().add("secondary-button");

                minusBtn.setOnAction(e -> {
                    RentalLineView view = getTableView().getItems().get(getIndex());
                    RentalLineLocal line = view.getLine();
                    // After a change, the lines are reloaded so updateItem reruns and the disable
                    // states match the new quantity and availability.
                    rentalService.decreaseDraftLineQuantity(rental, line, 1);
                    loadLines();
                    refreshFinalizeState();
                });

                plusBtn.setOnAction(e -> {
                    RentalLineView view = getTableView().getItems().get(getIndex());
                    RentalLineLocal line = view.getLine();
                    rentalService.increaseDraftLineQuantity(rental, line, 1);
                    loadLines();
                    refreshFinalizeState();
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);

                if (empty) {
                    setGraphic(null);
                    return;
                }

                RentalLineView view = getTableView().getItems().get(getIndex());
                RentalLineLocal line = view.getLine();

                // Only pooled lines, meaning non-serialized ones, can change quantity here;
                // serialized lines always get both buttons disabled.
                boolean editablePooled = !line.isSerialized();

                // Minus is disabled at quantity 1 or lower: at 2 it is enabled, one click makes it
                // 1 and the redraw disables it, so removal goes through the remove button.
                minusBtn.setDisable(!editablePooled || line.getQuantity() <= 1);
                // Plus needs at least one more unit reported as available for the product; this
                // query runs on every redraw of the cell.
                plusBtn.setDisable(!editablePooled
                        || productService.getUiAvailableForCartIncrement(line.getProductLocalId()) < 1);

                setGraphic(box);
            }
        });
        // Each row gets a due-date button that opens the per-line dialog and a remove button.
        colActions.setCellFactory(column -> new TableCell<>() {
            private final Button dueBtn = new Button("🕒️");
            private final Button removeBtn = new Button("❌");
            private final HBox box = new HBox(10, dueBtn, removeBtn);

            {
                dueBtn.getStyleClass().add("secondary-button");
                removeBtn.getStyleClass().add("secondary-button");

                dueBtn.setOnAction(e -> {
                    RentalLineView view = getTableView().getItems().get(getIndex());
                    openLineDueDateDialog(view.getLine());
                });

                removeBtn.setOnAction(e -> {
                    RentalLineView view = getTableView().getItems().get(getIndex());
                    RentalLineLocal line = view.getLine();
                    // After the line is removed, the table is reloaded and the finalize state is
                    // recomputed, since removing the last line disables finalize.
                    rentalService.removeLine(rental, line);
                    loadLines();
                    refreshFinalizeState();
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty filler rows show no buttons.
                setGraphic(empty ? null : box);
            }
        });
    }

    /**
     * The picker is prefilled with the line's due date, or else the rental's, or is left empty.
     */
    private void openLineDueDateDialog(RentalLineLocal line) {
        DatePicker datePicker = new DatePicker();

        if (line.getLineDueDate() != null) {
            datePicker.setValue(line.getLineDueDate().toLocalDate());
        } else if (rental.getDueDate() != null) {
            datePicker.setValue(rental.getDueDate().toLocalDate());
        }

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Line-Fälligkeit");
        dialog.setHeaderText("Fälligkeit für diese Line festlegen");

        ButtonType saveButton = new ButtonType("Speichern", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveButton, ButtonType.CANCEL);

        VBox content = new VBox(10);
        content.getChildren().addAll(
                new Label("Neue Fälligkeit"),
                datePicker
        );

        dialog.getDialogPane().setContent(content);

        // Parents the dialog to the window that holds the table.
        DialogUtils.attachOwner(dialog, lineTable);

        dialog.showAndWait().ifPresent(result -> {
            // Only the save button acts; cancel or closing the dialog changes nothing.
            if (result == saveButton) {
                // The dialog is already closed here, so an empty date shows an alert and saves
                // nothing, and the user must open the dialog again.
                if (datePicker.getValue() == null) {
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setHeaderText(null);
                    alert.setContentText("Bitte ein Datum auswählen.");
                    DialogUtils.attachOwner(alert, lineTable);
                    alert.showAndWait();
                    return;
                }

                // Stored at the start of the chosen day in UTC, the same conversion the header
                // uses.
                rentalService.extendLineDueDate(
                        line,
                        datePicker.getValue().atStartOfDay().atOffset(ZoneOffset.UTC)
                );

                loadLines();
                refreshFinalizeState();
            }
        });
    }

    // ----------------- Actions -----------------

    @FXML
    private void onSelectCustomer() {
        // The rental is reloaded after assignment so customerLocalId is current before the header
        // and finalize state read it.
        SelectCustomerDialog.show(customerLabel, customerService, customer -> {
            rentalService.assignCustomer(rental, customer.getLocalId());
            this.rental = rentalService.findByLocalId(rental.getLocalId());
            loadHeader();
            refreshFinalizeState();
        });

    }

    private void refreshFinalizeState() {
        // Deleted lines do not count, matching the filter that loadLines uses.
        boolean hasCustomer = rental.getCustomerLocalId() != null;
        boolean hasLines = rentalService.findLinesByRentalLocalId(rental.getLocalId()).stream().anyMatch(l -> !l.isDeleted());

        // Both queries run before this check, so they still run when no finalize button is bound.
        if (finalizeButton == null) return;
        finalizeButton.setDisable(!hasCustomer || !hasLines);
    }

    @FXML
    private void onAddProduct() {
        // Serialized products go through unit selection and are added with quantity 1, ignoring
        // the chosen quantity; pooled products use that quantity with no unit.
        SelectProductDialog.show(lineTable, productService, (product, quantity) -> {
            if (product.isSerialized()) {
                SelectUnitDialog.show(lineTable, productService, product, unit -> {
                    rentalService.addLine(rental, product.getLocalId(), unit.getLocalId(), 1);
                    loadLines();
                    refreshFinalizeState();
                });
            } else {
                rentalService.addLine(rental, product.getLocalId(), null, quantity);
                loadLines();
                refreshFinalizeState();
            }
        });
    }

    @FXML
    private void onFinalize() {
        // A sync is requested and the screen left only after finalizeRental returns; on an
        // exception the message is shown and the cart stays open.
        try {
            rentalService.finalizeRental(rental);
            syncAutoTrigger.requestSync();
            router.back();
        } catch (Exception e) {
            showInfo(e.getMessage());
        }
    }

    /*
     * onCancelDraft():
     * Cancel the current draft and return to the previous screen.
     */
    @FXML
    private void onCancelDraft() {
        try {
            // If cancelDraft throws, the router does not go back, and the message is shown on this
            // screen.
            rentalService.cancelDraft(rental);
            router.back();
        } catch (Exception e) {
            showInfo(e.getMessage());
        }
    }

    private void showInfo(String msg) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setHeaderText(null);
        alert.setContentText(msg);
        // Uses the table as owner and falls back to the customer label when the table is not
        // bound.
        DialogUtils.attachOwner(alert, lineTable != null ? lineTable : customerLabel);
        alert.showAndWait();
    }
}
