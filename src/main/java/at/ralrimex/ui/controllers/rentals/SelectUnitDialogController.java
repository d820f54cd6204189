/*
 * Shows the units of one product whose status is AVAILABLE in a table, passes the chosen unit to a
 * caller-supplied callback and then closes its own window. The caller must call init after FXML
 * loading. init fills the table, enables the Select button only while a row is selected, and makes
 * a double-click on a filled row take the same onSelect path as the button. Cancel closes the
 * window without calling the callback.
 */
package at.ralrimex.ui.controllers.rentals;

import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.services.ProductService;
import at.ralrimex.domain.inventory.enums.ProductUnitStatus;

import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

public class SelectUnitDialogController {

    @FXML private TableView<ProductUnitLocal> unitTable;

    @FXML private TableColumn<ProductUnitLocal, String> colSerial;
    @FXML private TableColumn<ProductUnitLocal, String> colCondition;
    @FXML private TableColumn<ProductUnitLocal, String> colStatus;

    @FXML private Button selectButton;

    /**
     * Set by init. onSelect calls it at most once, because the window closes right after.
     */
    private Consumer<ProductUnitLocal> onSelected;

    public void init(ProductService productService,
                     ProductLocal product,
                     Consumer<ProductUnitLocal> onSelected) {

        this.onSelected = onSelected;

        setupColumns();

        // Units with any other status are dropped here. A product with no available units shows an
        // empty table, and Select stays disabled.
        List<ProductUnitLocal> availableUnits =
                productService.findUnitsByProduct(product)
                        .stream()
                        .filter(u -> u.getStatus() == ProductUnitStatus.AVAILABLE)
                        .toList();

        unitTable.getItems().setAll(availableUnits);

        // Button always reacts to selection
        unitTable.getSelectionModel().selectedItemProperty().addListener((obs, oldUnit, newUnit) -> {
            selectButton.setDisable(newUnit == null);
        });

        // Double-click triggers Select
        unitTable.setRowFactory(table -> {
            TableRow<ProductUnitLocal> row = new TableRow<>();

            row.setOnMouseClicked(event -> {
                // Empty rows pad the table below the last unit. Without the isEmpty check, a
                // double-click there would still reach onSelect.
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    onSelect();
                }
            });

            return row;
        });

        // setAll leaves nothing selected and the listener has not fired yet, so the button has to
        // start disabled explicitly.
        selectButton.setDisable(true); // default state
    }

    private void setupColumns() {
        colSerial.setCellValueFactory(c ->
                new ReadOnlyObjectWrapper<>(c.getValue().getSerialNo()));

        // name() is called directly, so every listed unit needs a non-null condition and status.
        colCondition.setCellValueFactory(c ->
                new ReadOnlyObjectWrapper<>(c.getValue().getCondition().name()));

        colStatus.setCellValueFactory(c ->
                new ReadOnlyObjectWrapper<>(c.getValue().getStatus().name()));
    }

    @FXML
    private void onSelect() {

        ProductUnitLocal selected =
                unitTable.getSelectionModel().getSelectedItem();

        // With no selection, the method returns without calling back and without closing the
        // window.
        if (selected == null) {
            return; // defensive guard
        }

        // The callback runs before close, so the caller receives the unit while the dialog's
        // window is still open.
        onSelected.accept(selected);
        close();
    }

    @FXML
    private void onCancel() {
        close();
    }

    private void close() {
        // The window is reached through the table's scene, so this works only once the view sits
        // in a shown Stage.
        Stage stage = (Stage) unitTable.getScene().getWindow();
        stage.close();
    }
}
