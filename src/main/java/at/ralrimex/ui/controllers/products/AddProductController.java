/*
 * Form that creates a new product or edits an existing one, chosen in onRoute by whether the
 * arguments are ProductEditArgs. onRoute requires all four dependencies to be injected, loads
 * server-backed categories, then either clears the form or fills it from the stored product,
 * recording the original total for non-serialized products. onSave validates, creates or updates
 * through the product service, applies stock changes for non-serialized products, shows a success
 * message, requests a sync and navigates to the product list; any failure is shown in the info
 * label instead. Stock is changed as deltas: a seed plus a negative adjustment when creating, the
 * difference to the original total when editing.
 */
package at.ralrimex.ui.controllers.products;

import at.ralrimex.core.models.CategoryLocal;
import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.services.CategoryService;
import at.ralrimex.core.services.ProductService;
import at.ralrimex.ui.nav.AppRouter;
import at.ralrimex.ui.nav.Navigable;
import at.ralrimex.ui.nav.Route;
import at.ralrimex.ui.nav.RouteArgs;
import at.ralrimex.ui.nav.RouteAware;
import at.ralrimex.ui.nav.args.ProductEditArgs;
import at.ralrimex.ui.sync.SyncAutoTrigger;

import java.util.List;
import java.util.Objects;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddProductController implements Navigable, RouteAware<RouteArgs> {

	@FXML private Label pageTitle;
	@FXML private Label pageSubtitle;

	@FXML private TextField nameField;
	@FXML private ComboBox<CategoryLocal> categoryComboBox;
	@FXML private ComboBox<String> statusComboBox;

	@FXML private TextField quantityTotalField;
	@FXML private TextField quantityAvailableField;

	@FXML private TextField barcodeField;
	@FXML private TextField noteField;

	@FXML private CheckBox serializedCheckBox;

	@FXML private Label infoLabel;

	private ProductService productService;
	private CategoryService categoryService;
	private SyncAutoTrigger syncAutoTrigger;
	private AppRouter router;

	/**
	 * Null in create mode, otherwise the product being edited; onSave chooses create or update
	 * from this field.
	 */
	private ProductLocal editing;

	/**
	 * Total as read when a non-serialized product was loaded; null in create mode and for
	 * serialized products, where saveUpdate then changes no stock and validateForm skips the
	 * edit-mode quantity checks.
	 */
	private Integer originalQuantityTotal;

	private static final Logger log = LoggerFactory.getLogger(AddProductController.class);

	@Override public void setRouter(AppRouter router) { this.router = router; }
	public void setProductService(ProductService s) { this.productService = Objects.requireNonNull(s); }
	public void setCategoryService(CategoryService s) { this.categoryService = Objects.requireNonNull(s); }
	public void setSyncAutoTrigger(SyncAutoTrigger t) { this.syncAutoTrigger = Objects.requireNonNull(t); }

	@FXML
	public void initialize() {
		// Status is limited to these two values and defaults to ACTIVE.
		statusComboBox.getItems().setAll("ACTIVE", "INACTIVE");
		statusComboBox.setValue("ACTIVE");

		infoLabel.setVisible(false);
		// Not managed while hidden, so the empty label takes no layout space.
		infoLabel.setManaged(false);

		configureCategoryComboRenderer();
	}

	private void configureCategoryComboRenderer() {
		categoryComboBox.setCellFactory(cb -> new ListCell<>() {
			@Override protected void updateItem(CategoryLocal item, boolean empty) {
				super.updateItem(item, empty);
				setText(empty || item == null ? "" : item.getName());
			}
		});
		// The button cell is set separately because the cell factory only renders the drop-down
		// list; without it the selected category would not show its name in the closed box.
		categoryComboBox.setButtonCell(new ListCell<>() {
			@Override protected void updateItem(CategoryLocal item, boolean empty) {
				super.updateItem(item, empty);
				setText(empty || item == null ? "" : item.getName());
			}
		});
	}

	@Override
	public void onRoute(RouteArgs args) {
		// Throws IllegalStateException if any setter has not run yet, so all injections must
		// happen before navigation reaches this view.
		requireInjected();
		// Categories are fetched again on every route, and only server-backed ones are offered,
		// since saving uses the category's server id.
		List<CategoryLocal> categories = categoryService.findAllServerBackedSorted();
		categoryComboBox.getItems().setAll(categories);

		if (args instanceof ProductEditArgs) {
			var editArgs = (ProductEditArgs) args;
	// loadProduct rejects a null product with a NullPointerException.
	editing = productService.findById(editArgs.productLocalId());
	loadProduct(editing);
		} else {
			editing = null;
			configureCreateMode();
		}

	}

	private void requireInjected() {
		if (productService == null) throw new IllegalStateException("ProductService not injected before routing.");
		if (categoryService == null) throw new IllegalStateException("CategoryService not injected before routing.");
		if (syncAutoTrigger == null) throw new IllegalStateException("SyncAutoTrigger not injected before routing.");
		if (router == null) throw new IllegalStateException("Router not injected before routing.");
	}

	/**
	 * Resets every field, disabled state, tooltip-free state and originalQuantityTotal, so nothing
	 * from an earlier loadProduct on this instance carries over into a new product.
	 */
	private void configureCreateMode() {
		pageTitle.setText("Produkt hinzufügen");
		pageSubtitle.setText("Neues Produkt anlegen");

		nameField.clear();
		barcodeField.clear();
		noteField.clear();

		categoryComboBox.getSelectionModel().clearSelection();
		statusComboBox.setValue("ACTIVE");

		serializedCheckBox.setVisible(true);
		serializedCheckBox.setDisable(false);
		serializedCheckBox.setSelected(false);

		quantityTotalField.clear();
		quantityAvailableField.clear();
		quantityTotalField.setDisable(false);
		quantityAvailableField.setDisable(false);
		originalQuantityTotal = null;
		clearInfo();
	}

	/** Populate UI from an existing entity. */
	public void loadProduct(ProductLocal product) {
		this.editing = Objects.requireNonNull(product);
		pageTitle.setText("Produkt bearbeiten");
		pageSubtitle.setText("Produkt aktualisieren");

		nameField.setText(product.getName());
		// The product stores a server category id, so the matching category is looked up by that
		// id.
		categoryComboBox.setValue(categoryService.findByServerId(product.getCategoryId()));
		statusComboBox.setValue(product.getStatus());
		barcodeField.setText(product.getBarcode());
		noteField.setText(product.getDescription());

		serializedCheckBox.setVisible(true);
		serializedCheckBox.setSelected(product.isSerialized());
		boolean hasUnits = !productService.findUnitsByProduct(product).isEmpty();
		// Once units exist for the product, the serialized flag can no longer be toggled.
		serializedCheckBox.setDisable(hasUnits);

		if (!product.isSerialized()) {
			int currentTotal = productService.getTotal(product);
			int currentAvailable = productService.getAvailable(product);
			originalQuantityTotal = currentTotal;
			quantityTotalField.setText(String.valueOf(currentTotal));
			quantityAvailableField.setText(String.valueOf(currentAvailable));

			// While inventory changes are still pending, the total is locked until synchronisation
			// has run.
			boolean hasPending = productService.hasPendingInventoryChanges(product.getLocalId());
			quantityTotalField.setDisable(hasPending);
			if (hasPending) {
				quantityTotalField.setTooltip(new Tooltip("Bestandsänderung läuft noch. Bitte Synchronisation abwarten."));
			} else {
				quantityTotalField.setTooltip(null);
			}
			// Available is derived from stock in edit mode and cannot be typed in; only the total
			// is editable.
			quantityAvailableField.setDisable(true);
			quantityAvailableField.setTooltip(new Tooltip("Verfügbar wird aus dem Bestand berechnet."));
		} else {
			// Serialized products keep stock as units, so both quantity fields are cleared and
			// locked and no original total is recorded.
			originalQuantityTotal = null;
			quantityTotalField.clear();
			quantityAvailableField.clear();
			quantityTotalField.setDisable(true);
			quantityAvailableField.setDisable(true);
			quantityTotalField.setTooltip(new Tooltip("Bei serialisierten Produkten wird der Bestand über Einheiten geführt."));
			quantityAvailableField.setTooltip(new Tooltip("Bei serialisierten Produkten wird die Verfügbarkeit über Einheiten geführt."));
		}

		clearInfo();
	}


	@FXML
	private void onSave() {
		try {
			// Validation throws IllegalArgumentException with a user-facing message, which the
			// catch below displays; nothing is written when it fails.
			validateForm();

			CategoryLocal selectedCategory = categoryComboBox.getValue();

			if (editing == null) {
				saveCreate(selectedCategory);
			} else {
				saveUpdate(selectedCategory);
			}

			showSuccess("Produkt erfolgreich gespeichert.");
			syncAutoTrigger.requestSync();

			router.go(Route.PRODUCTS);

		} catch (Exception ex) {
			// Covers validation errors and service failures alike; a null message falls back to a
			// generic text.
			log.debug("Failed to save product", ex);
			showError(ex.getMessage() != null ? ex.getMessage() : "Fehler beim Speichern.");
		}
	}

	/**
	 * Quantities were already checked by validateForm in create mode. Example: total 10 and
	 * available 7 seed 10 units of stock, then adjust by -3 for the 3 unavailable; available equal
	 * to total makes no adjustment.
	 */
	private void saveCreate(CategoryLocal c) {
		ProductLocal created = productService.create(
				nameField.getText().trim(),
				noteField.getText(),
				c.getServerId(),
				c.getName(),
				statusComboBox.getValue(),
				serializedCheckBox.isSelected(),
				barcodeField.getText()
				);

		if (!serializedCheckBox.isSelected()) {
			int total = parseRequiredInt(quantityTotalField.getText(), "Gesamtmenge muss eine Zahl sein.");
			int available = parseRequiredInt(quantityAvailableField.getText(), "Verfügbare Menge muss eine Zahl sein.");

			productService.seedInitialStock(created, total);
			int unavailable = total - available;
			if (unavailable > 0) {
				productService.adjustStructuralStock(created, -unavailable);
			}
		}
	}

	/**
	 * Stock is only changed when an original total was recorded and the stored product is not
	 * serialized. Example: original 10 and new 12 adjusts by +2, new 8 by -2, and 10 makes no
	 * adjustment.
	 */
	private void saveUpdate(CategoryLocal c) {
		productService.update(
				editing,
				nameField.getText().trim(),
				noteField.getText(),
				c.getServerId(),
				c.getName(),
				statusComboBox.getValue(),
				serializedCheckBox.isSelected(),
				barcodeField.getText()
				);

		if (!editing.isSerialized() && originalQuantityTotal != null) {
			int newTotal = parseRequiredInt(quantityTotalField.getText(), "Gesamtmenge muss eine Zahl sein.");

			int delta = newTotal - originalQuantityTotal;
			if (delta != 0) {
				productService.adjustStructuralStock(editing, delta);
			}
		}
	}

	@FXML private void onCancel() { router.go(Route.PRODUCTS); }
	@FXML private void onLogout() { }

	private void validateForm() {
		if (nameField.getText() == null || nameField.getText().isBlank())
			throw new IllegalArgumentException("Bitte Produktname eingeben.");

		if (categoryComboBox.getValue() == null)
			throw new IllegalArgumentException("Bitte Kategorie auswählen.");

		if (statusComboBox.getValue() == null || statusComboBox.getValue().isBlank())
			throw new IllegalArgumentException("Bitte Status auswählen.");

		// Create mode for a non-serialized product requires total ≥ 0 and 0 ≤ available ≤ total.
		if (!serializedCheckBox.isSelected() && editing == null) {
			int total = parseRequiredInt(quantityTotalField.getText(), "Gesamtmenge muss eine Zahl sein.");
			int available = parseRequiredInt(quantityAvailableField.getText(), "Verfügbare Menge muss eine Zahl sein.");

			if (total < 0) throw new IllegalArgumentException("Gesamtmenge darf nicht negativ sein.");
			if (available < 0) throw new IllegalArgumentException("Verfügbare Menge darf nicht negativ sein.");
			if (available > total) throw new IllegalArgumentException("Verfügbare Menge darf nicht größer als Gesamtmenge sein.");
		}

		if (!serializedCheckBox.isSelected() && editing != null && originalQuantityTotal != null) {
			// Available is read fresh from the service, not from the disabled field. Example:
			// original total 10 with 4 available means 6 unavailable, so a new total of 5 is
			// rejected and 6 is accepted.
			int available = productService.getAvailable(editing);
			int newTotal = parseRequiredInt(quantityTotalField.getText(), "Gesamtmenge muss eine Zahl sein.");

			if (newTotal < 0) {
				throw new IllegalArgumentException("Menge darf nicht negativ sein.");
			}

			// die Änderung wirkt auf Gesamt- und verfügbare Menge: nicht unter die nicht verfügbare Menge
			if (newTotal < originalQuantityTotal - available) {
				throw new IllegalArgumentException("Gesamtmenge darf nicht kleiner sein als die aktuell nicht verfügbare Menge.");
			}
		}
	}

	/**
	 * Trims before parsing, so " 12 " gives 12; a null value, blank text, non-digits or a number
	 * outside the int range all end up as IllegalArgumentException with the given message.
	 */
	private int parseRequiredInt(String value, String errorMessage) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception ex) {
			throw new IllegalArgumentException(errorMessage);
		}
	}

	private void showSuccess(String msg) {
		// Success and error share this one label and differ only in text colour; it is made
		// managed again so it takes space when shown.
		infoLabel.setStyle("-fx-text-fill: green;");
		infoLabel.setText(msg);
		infoLabel.setManaged(true);
		infoLabel.setVisible(true);
	}

	private void showError(String msg) {
		infoLabel.setStyle("-fx-text-fill: red;");
		infoLabel.setText(msg);
		infoLabel.setManaged(true);
		infoLabel.setVisible(true);
	}

	private void clearInfo() {
		// Undoes showSuccess or showError by emptying the label and removing it from layout.
		infoLabel.setText("");
		infoLabel.setManaged(false);
		infoLabel.setVisible(false);
	}
}
