/*
 * Shows one locally stored rental with its lines in a JavaFX screen and lets the user return or
 * extend single lines or return the whole rental. The router injects services through the setters
 * and then calls onRoute, which stores the rental's local id and runs load() to fetch the rental
 * and its lines, build RentalLineView rows and refresh the toolbar buttons. Every action that
 * changes data calls a RentalService method, then requests a sync, then runs load() again so
 * labels and table show the new state. The rental field is shared state: both the per-row action
 * cells and the toolbar buttons read its status to decide whether actions are enabled.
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
import at.ralrimex.domain.rentals.enums.RentalStatus;
import at.ralrimex.ui.nav.AppRouter;
import at.ralrimex.ui.nav.Navigable;
import at.ralrimex.ui.nav.Route;
import at.ralrimex.ui.nav.RouteAware;
import at.ralrimex.ui.nav.args.RentalDetailsArgs;
import at.ralrimex.ui.sync.SyncAutoTrigger;
import at.ralrimex.ui.utils.DialogUtils;
import at.ralrimex.ui.utils.UiDateTimeFormatter;

import java.time.ZoneOffset;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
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
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class RentalDetailsController implements Navigable, RouteAware<RentalDetailsArgs> {

    @FXML private Label lblTitle;
    @FXML private Label lblSubtitle;
    @FXML private Label lblStatus;
    @FXML private Label lblServerId;
    @FXML private Label lblCustomer;
    @FXML private Label lblCheckout;
    @FXML private Label lblDue;
    @FXML private Label lblReturn;

    @FXML private TableView<RentalLineView> linesTable;
    @FXML private TableColumn<RentalLineView, String> colProduct;
    @FXML private TableColumn<RentalLineView, String> colUnit;
    @FXML private TableColumn<RentalLineView, Integer> colQty;
    @FXML private TableColumn<RentalLineView, Integer> colReturned;
    @FXML private TableColumn<RentalLineView, String> colLineDue;
    @FXML private TableColumn<RentalLineView, String> colLineStatus;
    @FXML private TableColumn<RentalLineView, Void> colActions;

    @FXML private Button btnExtend;
    @FXML private Button btnReturnAll;
    @FXML private Button btnReturnLine;

    private AppRouter router;
    private RentalService rentalService;
    private ProductService productService;
    private CustomerService customerService;
    private SyncAutoTrigger syncAutoTrigger;

    /**
     * Last rental fetched by load(), replaced on every reload and null before the first route; the
     * action handlers read it, so they depend on load() having run.
     */
    private RentalLocal rental;
    /**
     * Set by onRoute and reused by every later load(), so reloads after an action always fetch the
     * same rental.
     */
    private long rentalLocalId;

    @Override
    public void onRoute(RentalDetailsArgs args) {
        // The three services that load() uses are checked here, so a setter call that was left out
        // fails at routing instead of midway through filling the labels; the setters must
        // therefore run before onRoute.
        if (rentalService == null) throw new IllegalStateException("RentalService not injected before routing.");
        if (productService == null) throw new IllegalStateException("ProductService not injected before routing.");
        if (customerService == null) throw new IllegalStateException("CustomerService not injected before routing.");

        this.rentalLocalId = args.rentalLocalId();
        load();
    }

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

    @FXML
    private void initialize() {
        // Each factory wraps the current value in a new property, so a column shows a snapshot
        // that changes only when load() replaces the table items.
        colProduct.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getProductName()));
        colUnit.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getUnitName()));
        colQty.setCellValueFactory(cell -> new SimpleObjectProperty<>(cell.getValue().getQuantity()));
        colReturned.setCellValueFactory(cell -> new SimpleObjectProperty<>(cell.getValue().getQuantityReturned()));
        colLineDue.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getEffectiveDueDate()));
        colLineStatus.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getStatus()));

        // Cells are reused for different rows while the table scrolls, so both handlers look up
        // the row by the cell's current index at click time rather than capturing a row when the
        // cell is built.
        colActions.setCellFactory(col -> new TableCell<>() {
            private final Button btnReturn = new Button("↩");
            private final Button btnExtendLine = new Button("🕒");
            private final HBox actions = new HBox(6, btnReturn, btnExtendLine);

            {
                btnReturn.getStyleClass().add("secondary-button");
                btnExtendLine.getStyleClass().add("secondary-button");

                btnReturn.setOnAction(e -> {
                    RentalLineView view = getTableView().getItems().get(getIndex());
                    openReturnLineDialog(view.getLine());
                });
                btnExtendLine.setOnAction(e -> {
                    RentalLineView view = getTableView().getItems().get(getIndex());
                    openExtendLineDialog(view.getLine());
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells are rows past the data; returning here keeps the index lookup below
                // from running for an index outside the items list.
                if (empty) {
                    setGraphic(null);
                    return;
                }

                RentalLineView view = getTableView().getItems().get(getIndex());
                // The status is compared as a string against the enum name, so a rental that is
                // not ACTIVE, or a line that is fully returned, disables both row buttons; for
                // example status "RETURNED" gives isActive false.
                boolean isActive = rental != null && Objects.equals(
                        rental.getStatus(),
                        RentalStatus.ACTIVE.name()
                );
                btnReturn.setDisable(!isActive || view.isFullyReturned());
                btnExtendLine.setDisable(!isActive || view.isFullyReturned());
                setGraphic(actions);
            }
        });

        // Keeps the return-line button in step with the selection, since its enabled state depends
        // on which row is selected.
        linesTable.getSelectionModel()
                .selectedItemProperty()
                .addListener((obs, oldVal, newVal) -> updateActionButtons());
    }

    private void load() {
        // Re-reads the rental on every call, so labels always reflect what the service holds after
        // an action.
        rental = rentalService.findByLocalId(rentalLocalId);

        // With server id 42 the title reads "Rental #42"; a rental without a server id reads
        // "Rental (local)".
        lblTitle.setText("Rental " + (rental.getServerId() != null ? "#" + rental.getServerId() : "(local)"));
        lblSubtitle.setText("Details");

        lblStatus.setText(String.valueOf(rental.getStatus()));
        lblServerId.setText(rental.getServerId() != null ? String.valueOf(rental.getServerId()) : "—");

        lblCustomer.setText(resolveCustomerDisplayName(rental));
        lblCheckout.setText(UiDateTimeFormatter.dateTime(rental.getCheckoutDate()));
        lblDue.setText(UiDateTimeFormatter.dateTime(rental.getDueDate()));
        lblReturn.setText(UiDateTimeFormatter.dateTime(rental.getReturnDate()));

        List<RentalLineLocal> locals = rentalService.findLinesByRentalLocalId(rentalLocalId);
        // Each line becomes a view row; a product the service cannot find is shown by id, e.g.
        // productLocalId 7 gives "Produkt #7".
        List<RentalLineView> views = locals.stream()
                .map(line -> {
                    ProductLocal product = productService.findById(line.getProductLocalId());
                    String productName = product != null ? product.getName() : "Produkt #" + line.getProductLocalId();

                    String unitName = "—";
                    // Serialisierte Produkte zeigen den Anzeigenamen der Unit.
                    if (line.isSerialized() && line.getProductUnitLocalId() != null) {
                        ProductUnitLocal unit = productService.findUnitbyId(line.getProductUnitLocalId());
                        unitName = unit != null ? unit.getDisplayName() : "Unit #" + line.getProductUnitLocalId();
                    }

                    // The line's own due date wins, else the rental's due date, else "—"; a line
                    // with no due date of its own on a rental that has one shows the rental's
                    // date.
                    String effectiveDueDate = line.getLineDueDate() != null
                            ? UiDateTimeFormatter.dateTime(line.getLineDueDate())
                            : (rental.getDueDate() != null ? UiDateTimeFormatter.dateTime(rental.getDueDate()) : "—");

                    return new RentalLineView(line, productName, unitName, effectiveDueDate);
                })
                .toList();

        linesTable.getItems().setAll(views);
        // Called after the rows are replaced because the rental status may have changed since the
        // last load.
        updateActionButtons();
    }

    /**
     * Extend and return-all depend only on the rental status; return-line also needs a selected
     * row that is not fully returned. onExtendRental still shows a hint when no line is selected,
     * even though its button is enabled.
     */
    private void updateActionButtons() {
        boolean isActive = rental != null && Objects.equals(
                rental.getStatus(),
                RentalStatus.ACTIVE.name()
        );
        RentalLineView selected = linesTable.getSelectionModel().getSelectedItem();

        btnExtend.setDisable(!isActive);
        btnReturnAll.setDisable(!isActive);
        btnReturnLine.setDisable(!isActive || selected == null || selected.isFullyReturned());
    }

    private void openExtendLineDialog(RentalLineLocal line) {
        // The picker is prefilled with the line's due date, else the rental's due date, else left
        // empty.
        DatePicker datePicker = new DatePicker();

        if (line.getLineDueDate() != null) {
            datePicker.setValue(line.getLineDueDate().toLocalDate());
        } else if (rental != null && rental.getDueDate() != null) {
            datePicker.setValue(rental.getDueDate().toLocalDate());
        }

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Line verlängern");
        dialog.setHeaderText("Neue Fälligkeit für diese Line auswählen");

        ButtonType saveButton = new ButtonType("Speichern", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveButton, ButtonType.CANCEL);

        VBox content = new VBox(10);
        content.getChildren().addAll(new Label("Neue Fälligkeit"), datePicker);

        dialog.getDialogPane().setContent(content);
        DialogUtils.attachOwner(dialog, linesTable);

        // Only the save button acts; cancel or closing the dialog leaves the line unchanged. With
        // no date picked, an info alert is shown and nothing is saved.
        dialog.showAndWait().ifPresent(result -> {
            if (result == saveButton) {
                if (datePicker.getValue() == null) {
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setHeaderText(null);
                    alert.setContentText("Bitte ein Datum auswählen.");
                    DialogUtils.attachOwner(alert, linesTable);
                    alert.showAndWait();
                    return;
                }
                // The picked day is stored as 00:00 at offset UTC on that day, whatever the local
                // time zone is.
                rentalService.extendLineDueDate(
                        line,
                        datePicker.getValue().atStartOfDay().atOffset(ZoneOffset.UTC)
                );
                // Order is save, request sync, then reload, so the table shows the new due date
                // right away.
                syncAutoTrigger.requestSync();
                load();
            }
        });
    }

    /**
     * A rental without a customer id shows "—"; any exception from the service falls back to the
     * id, e.g. customer 12 shows "Customer #12".
     */
    private String resolveCustomerDisplayName(RentalLocal rental) {
        Long customerLocalId = rental.getCustomerLocalId();
        if (customerLocalId == null) {
            return "—";
        }

        try {
            return customerService.getDisplayNameByLocalId(customerLocalId);
        } catch (Exception ex) {
            return "Customer #" + customerLocalId;
        }
    }

    /**
     * Goes back in history when possible, otherwise to the rentals overview; without a router
     * nothing happens.
     */
    @FXML private void onBack() {
        if (router != null && router.canGoBack()) {
            router.back();
        } else if (router != null) {
            router.go(Route.RENTALS_OVERVIEW);
        }
    }

    @FXML
    private void onExtendRental() {
        RentalLineLocal selected = selectedLineOrHint();
        if (selected != null) openExtendLineDialog(selected);
    }

    @FXML
    private void onReturnAll() {
        // Returns every line with the condition string "GOOD" and a null third argument, then
        // syncs and reloads so the status and buttons update.
        rentalService.returnEntireRental(rental.getLocalId(), "GOOD", null);
        syncAutoTrigger.requestSync();
        load();
    }

    @FXML
    private void onReturnSelectedLine() {
        RentalLineLocal selected = selectedLineOrHint();
        if (selected != null) openReturnLineDialog(selected);
    }

    /**
     * Returns the selected row's line, or shows an info alert and returns null; callers do nothing
     * on null.
     */
    private RentalLineLocal selectedLineOrHint() {
        RentalLineView selectedView = linesTable.getSelectionModel().getSelectedItem();
        if (selectedView == null) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setHeaderText(null);
            alert.setContentText("Bitte zuerst eine Line auswählen.");
            DialogUtils.attachOwner(alert, linesTable);
            alert.showAndWait();
            return null;
        }
        return selectedView.getLine();
    }

    /**
     * Loads the return dialog from FXML, passes the line and its display names to the dialog
     * controller and shows it in a modal window.
     */
    private void openReturnLineDialog(RentalLineLocal line) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/at/ralrimex/ui/views/rentals/return-line-dialog.fxml"));
            Parent root = loader.load();

            ReturnLineDialogController controller = loader.getController();

            // These lookups have no fallback, unlike load(); any exception they or the FXML
            // loading raise is caught below and shown as an error alert.
            String productName = productService.findById(line.getProductLocalId()).getName();
            // Stays null for lines that are not serialized or have no unit.
            String unitName = null;
            if (line.isSerialized() && line.getProductUnitLocalId() != null) {
                unitName = productService.findUnitbyId(line.getProductUnitLocalId()).getDisplayName();
            }

            controller.init(line, productName, unitName);

            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.setTitle("Rückgabe");
            DialogUtils.attachOwner(stage, linesTable);
            // Blocks until the window closes, so isConfirmed and the entered values are read only
            // after the user is done.
            stage.showAndWait();

            // Nur bei Bestätigung Service aufrufen (über Command-Objekt)
            if (controller.isConfirmed()) {
                // Sends the rental id, line id, quantity, condition and notes from the dialog as
                // one command.
                rentalService.returnLine(new RentalService.ReturnLineCommand(
                        rental.getLocalId(),
                        line.getLocalId(),
                        controller.getQuantity(),
                        controller.getCondition(),
                        controller.getNotes()
                ));
                syncAutoTrigger.requestSync();
                load();
            }
        } catch (Exception ex) {
            // The try also covers the returnLine call, so a failure there is shown under this same
            // header; a missing message falls back to "Unbekannter Fehler."
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setHeaderText("Fehler beim Öffnen des Rückgabe-Dialogs");
            alert.setContentText(ex.getMessage() != null ? ex.getMessage() : "Unbekannter Fehler.");
            DialogUtils.attachOwner(alert, linesTable);
            alert.showAndWait();
        }
    }
}
