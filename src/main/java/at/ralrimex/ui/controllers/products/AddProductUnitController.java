/*
 * Edits one unit of a product, either creating a new unit or changing an existing one, depending
 * on whether the route arguments carry a unit id. The setters must inject the router, the product
 * service and the sync trigger before onRoute runs, and requireInjected enforces this. onRoute
 * loads the product and either fills the form from the stored unit or resets it to defaults.
 * onSave reads the form, calls addUnit or updateUnit, asks for a sync and returns to the product
 * details page.
 */
package at.ralrimex.ui.controllers.products;

import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.services.ProductService;
import at.ralrimex.domain.inventory.enums.ProductUnitCondition;
import at.ralrimex.domain.inventory.enums.ProductUnitStatus;
import at.ralrimex.ui.nav.AppRouter;
import at.ralrimex.ui.nav.Navigable;
import at.ralrimex.ui.nav.Route;
import at.ralrimex.ui.nav.RouteAware;
import at.ralrimex.ui.nav.args.ProductDetailsArgs;
import at.ralrimex.ui.nav.args.ProductUnitArgs;
import at.ralrimex.ui.sync.SyncAutoTrigger;

import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class AddProductUnitController implements Navigable, RouteAware<ProductUnitArgs> {

    @FXML private Label headerLabel;
    @FXML private TextField serialField;
    @FXML private ComboBox<ProductUnitCondition> conditionComboBox;
    @FXML private ComboBox<ProductUnitStatus> statusComboBox;
    @FXML private TextField noteField;

    private AppRouter router;
    private ProductService productService;
    private SyncAutoTrigger syncAutoTrigger;

    /**
     * Set by onRoute; onSave and onCancel read its local id to navigate back to that product's
     * details.
     */
    private ProductLocal product;
    /**
     * Null means create mode and non-null means edit mode: this is what selects the branch in
     * onSave, and that branch changes the loaded object in place.
     */
    private ProductUnitLocal editingUnit;

    @Override
    public void setRouter(AppRouter router) {
        this.router = router;
    }

    public void setProductService(ProductService productService) {
        this.productService = Objects.requireNonNull(productService);
    }

    public void setSyncAutoTrigger(SyncAutoTrigger syncAutoTrigger) {
        this.syncAutoTrigger = Objects.requireNonNull(syncAutoTrigger);
    }

    /**
     * Runs after FXML injection and before any route, so both combo boxes already hold every enum
     * constant and a default value when onRoute is reached.
     */
    @FXML
    public void initialize() {
        conditionComboBox.setItems(FXCollections.observableArrayList(ProductUnitCondition.values()));
        statusComboBox.setItems(FXCollections.observableArrayList(ProductUnitStatus.values()));
        conditionComboBox.setValue(ProductUnitCondition.NEW);
        statusComboBox.setValue(ProductUnitStatus.AVAILABLE);
    }

    @Override
    public void onRoute(ProductUnitArgs route) {
        // Fails with a named IllegalStateException before any service call, rather than with a
        // NullPointerException partway through routing.
        requireInjected();
        this.product = productService.findById(route.productLocalId());
        // Cleared before branching so a unit from an earlier visit to this controller can't carry
        // over into create mode.
        this.editingUnit = null;
        if (route.unitLocalId() != null) {
            ProductUnitLocal unit = productService.findUnitbyId(route.unitLocalId());
            loadUnit(unit);
            // Returning here keeps configureCreateMode from clearing the fields that loadUnit just
            // filled.
            return;
        }
        configureCreateMode();
    }

    private void requireInjected() {
        if (productService == null) {
            throw new IllegalStateException("ProductService not injected before routing.");
        }
        if (router == null) {
            throw new IllegalStateException("Router not injected before routing.");
        }
        if (syncAutoTrigger == null) {
            throw new IllegalStateException("SyncAutoTrigger not injected.");
        }
    }

    /**
     * Resets every field to the same defaults as initialize, so a reused form shows nothing from
     * an earlier unit.
     */
    private void configureCreateMode() {
        editingUnit = null;
        headerLabel.setText("Neue Einheit hinzufügen");
        serialField.clear();
        noteField.clear();
        conditionComboBox.setValue(ProductUnitCondition.NEW);
        statusComboBox.setValue(ProductUnitStatus.AVAILABLE);
    }

    private void loadUnit(ProductUnitLocal unit) {
        // If findUnitbyId returned null, this throws before any field is changed.
        this.editingUnit = Objects.requireNonNull(unit);
        headerLabel.setText("Einheit bearbeiten");
        serialField.setText(unit.getSerialNo());
        conditionComboBox.setValue(unit.getCondition());
        statusComboBox.setValue(unit.getStatus());
        noteField.setText(unit.getNotes());
    }

    @FXML
    private void onSave() {
        if (product == null) {
            throw new IllegalStateException("Product context missing.");
        }
        // require rejects null or whitespace-only text and returns it trimmed, e.g. "  SN-7 "
        // becomes "SN-7". The note field is neither checked nor trimmed and may be empty.
        String serialNo = require(serialField.getText(), "Seriennummer ist erforderlich.");
        // A cleared combo box gives null, which throws a NullPointerException carrying the German
        // message.
        ProductUnitCondition condition = Objects.requireNonNull(conditionComboBox.getValue(), "Zustand ist erforderlich.");
        ProductUnitStatus status = Objects.requireNonNull(statusComboBox.getValue(), "Status ist erforderlich.");
        if (editingUnit == null) {
            ProductUnitLocal unit = new ProductUnitLocal();
            unit.setSerialNo(serialNo);
            unit.setCondition(condition);
            unit.setStatus(status);
            unit.setNotes(noteField.getText());
            productService.addUnit(unit, product);
        } else {
            // The edit branch first writes the form values into the loaded unit, then passes
            // serial, notes, status name and the unchanged barcode to updateUnit as separate
            // arguments.
            editingUnit.setSerialNo(serialNo);
            editingUnit.setCondition(condition);
            editingUnit.setStatus(status);
            editingUnit.setNotes(noteField.getText());
            productService.updateUnit(
                    editingUnit,
                    serialNo,
                    editingUnit.getNotes(),
                    editingUnit.getStatus().name(),
                    editingUnit.getBarcode()
            );
        }
        // Reached only when addUnit or updateUnit returns normally; an exception from either skips
        // both the sync and the navigation.
        syncAutoTrigger.requestSync();
        router.go(Route.PRODUCT_DETAILS, new ProductDetailsArgs(product.getLocalId()));
    }

    @FXML
    private void onCancel() {
        router.go(Route.PRODUCT_DETAILS, new ProductDetailsArgs(product.getLocalId()));
    }

    private String require(String value, String message) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(message);
        }
        return value.trim();
    }
}
