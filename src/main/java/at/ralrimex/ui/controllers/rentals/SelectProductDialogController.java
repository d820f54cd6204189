/*
 * Drives the product picker: it lists the products the service reports as available for rental,
 * narrowed by the search field, and returns the chosen product with a quantity to the callback.
 * init must be called once after FXML loading; it installs the columns and selection listener,
 * loads the list, then attaches the search listener. The selection listener keeps the select
 * button and the quantity spinner in step with the highlighted row. Selecting or double-clicking
 * passes product and quantity on, then closes the window.
 */
package at.ralrimex.ui.controllers.rentals;

import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ui.ProductOverviewRow;
import at.ralrimex.core.services.ProductService;

import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

public class SelectProductDialogController {

    @FXML private TextField searchField;

    @FXML private TableView<ProductOverviewRow> productTable;
    @FXML private TableColumn<ProductOverviewRow, String> colName;
    @FXML private TableColumn<ProductOverviewRow, String> colCategory;
    @FXML private TableColumn<ProductOverviewRow, Boolean> colSerialized;
    @FXML private TableColumn<ProductOverviewRow, Integer> colAvailable;

    @FXML private Spinner<Integer> quantitySpinner;
    @FXML private Label quantityHintLabel;
    @FXML private HBox quantityBox;
    @FXML private Button selectButton;


    private ProductService productService;
    private BiConsumer<ProductLocal, Integer> onProductSelected;

    /**
     * Both arguments must be non-null. Selection handling is installed before loadProducts so that
     * its automatic first-row selection already updates the spinner and the button.
     */
    public void init(ProductService productService, BiConsumer<ProductLocal, Integer> onProductSelected) {
        this.productService = Objects.requireNonNull(productService);
        this.onProductSelected = Objects.requireNonNull(onProductSelected);

        setupColumns();
        setupSelectionHandling();

        loadProducts("");

        searchField.textProperty().addListener((obs, oldV, newV) -> loadProducts(newV));

        // Button nur aktiv, wenn eine Zeile ausgewählt ist
        selectButton.setDisable(productTable.getSelectionModel().getSelectedItem() == null);
    }

    private void setupColumns() {
        colName.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().getName()));
        colCategory.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().getCategoryName()));
        colSerialized.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().isSerialized()));
        colAvailable.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().getUiRentableQuantity()));
    }

    private void setupSelectionHandling() {
        productTable.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> {
            selectButton.setDisable(newV == null);
            updateQuantityControls(newV);
        });

        // Doppelklick = auswählen
        productTable.setRowFactory(tv -> {
            TableRow<ProductOverviewRow> row = new TableRow<>();
            row.setOnMouseClicked(ev -> {
                // Any mouse button counts here, as long as the row holds a product.
                if (ev.getClickCount() == 2 && !row.isEmpty()) {
                    onSelect();
                }
            });
            return row;
        });
    }

    private void updateQuantityControls(ProductOverviewRow row) {
        if (row == null) {
            quantityBox.setDisable(true);
            // With nothing selected, the spinner is locked to the range 1 to 1 and the box is
            // disabled.
            quantitySpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 1, 1));
            quantityHintLabel.setText("");
            return;
        }

        if (row.isSerialized()) {
            // IMMER genau 1, nicht änderbar
            quantityBox.setDisable(true);
            quantitySpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 1, 1));
            quantityHintLabel.setText("Serialisierte Produkte werden einzeln gewählt.");
            return;
        }

        // Non-serialized products allow 1 up to the rentable quantity: 5 gives 1 to 5, starting at
        // 1, while 0 still gives 1 to 1 and the hint shows 0.
        int max = Math.max(1, row.getUiRentableQuantity());
        quantityBox.setDisable(false);

        SpinnerValueFactory<Integer> vf =
                new SpinnerValueFactory.IntegerSpinnerValueFactory(1, max, 1);
        quantitySpinner.setValueFactory(vf);

        quantityHintLabel.setText("Maximal verfügbar: " + row.getUiRentableQuantity());
    }

    private void loadProducts(String search) {
        // Apart from the search text, the service call uses fixed values; every keystroke runs it
        // again and replaces the table items.
        List<ProductOverviewRow> rows = productService.findOverviewRows(search, "ALLE", "ACTIVE", "Name");

        // Nur Produkte, die wirklich buchbar sind
        rows = rows.stream().filter(ProductOverviewRow::isAvailableForRental).toList();

        productTable.getItems().setAll(rows);

        // Erstes Element automatisch auswählen, damit der Auswahl-Listener
        // die Mengensteuerung und den selectButton aktualisiert.
        if (!rows.isEmpty()) {
            productTable.getSelectionModel().selectFirst();
        } else {
            // Resets the quantity controls directly, since an empty table offers no row to select.
            updateQuantityControls(null);
        }
    }

    @FXML
    private void onSelect() {
        ProductOverviewRow row = productTable.getSelectionModel().getSelectedItem();
        if (row == null) return;

        // Serialized products always return a quantity of 1, whatever the spinner shows.
        int qty = row.isSerialized() ? 1 : quantitySpinner.getValue();

        onProductSelected.accept(row.getProduct(), qty);
        close();
    }

    @FXML
    private void onCancel() {
        close();
    }

    private void close() {
        // The window is found through the table's scene, so this works only while the table is
        // shown.
        Stage stage = (Stage) productTable.getScene().getWindow();
        stage.close();
    }
}
