/*
 * Controller for the product detail page. Routing passes in a product id, and the page loads that
 * product, its overview row and its units into labels and a table. Its actions either navigate
 * through the router (to add or edit a unit, or to the rental cart) or delete a unit after the
 * user confirms. Both setRouter and setProductService must be called before onRoute. Every
 * refresh, whether from routing, a deletion or a conflict notification, goes through loadProduct,
 * which sets the shared product and productUnits state.
 */
package at.ralrimex.ui.controllers.products;

import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ProductUnitLocal;
import at.ralrimex.core.models.ui.ProductOverviewRow;
import at.ralrimex.core.services.ProductService;
import at.ralrimex.core.sync.event.ConflictEventBus;
import at.ralrimex.domain.inventory.enums.ProductUnitStatus;
import at.ralrimex.ui.nav.AppRouter;
import at.ralrimex.ui.nav.Navigable;
import at.ralrimex.ui.nav.Route;
import at.ralrimex.ui.nav.RouteAware;
import at.ralrimex.ui.nav.args.ProductDetailsArgs;
import at.ralrimex.ui.nav.args.ProductUnitArgs;
import at.ralrimex.ui.nav.args.RentalCartArgsForProduct;
import at.ralrimex.ui.nav.args.RentalCartArgsForUnit;
import at.ralrimex.ui.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class ProductDetailsController
    implements Navigable, RouteAware<ProductDetailsArgs>, ConflictEventBus.Listener {

  /* ===== FXML: Kopf ===== */
  @FXML private Label pageTitle;
  @FXML private Label productNameLabel;
  @FXML private Label statusLabel;
  @FXML private Label quantityLabel;
  @FXML private Label availableLabel;

  /* ===== FXML: Aktionen ===== */
  @FXML private Button rentButton;
  @FXML private Button addUnitButton;

  /* ===== FXML: Tabelle ===== */
  @FXML private TableView<ProductUnitLocal> unitTable;
  @FXML private TableColumn<ProductUnitLocal, String> colUnitSerial;
  @FXML private TableColumn<ProductUnitLocal, String> colUnitStatus;
  @FXML private TableColumn<ProductUnitLocal, String> colUnitCondition;
  @FXML private TableColumn<ProductUnitLocal, String> colUnitNotes;
  @FXML private TableColumn<ProductUnitLocal, Void> colUnitActions;
  @FXML private TableColumn<ProductUnitLocal, ProductUnitLocal> colConflict;

  /* ===== Abhängigkeiten ===== */
  private AppRouter router;
  private ProductService productService;

  /* ===== Modell ===== */
  private ProductLocal product;
  /**
   * Replaced on each loadProduct; the table gets its own copy of the elements through setAll.
   */
  private List<ProductUnitLocal> productUnits = new ArrayList<>();

  /* =========================
   *   NAVIGATION
   * ========================= */

  @Override public void setRouter(AppRouter router) { this.router = router; }

  /**
   * A null service fails here with a NullPointerException instead of failing later during routing.
   */
  public void setProductService(ProductService service) {
    this.productService = Objects.requireNonNull(service);
  }

  @Override
  public void onRoute(ProductDetailsArgs args) {
    // Both dependencies are checked because loadProduct uses the service and the row actions use
    // the router.
    if (productService == null) {
      throw new IllegalStateException("ProductService not injected before routing.");
    }
    if (router == null) {
      throw new IllegalStateException("Router not injected before routing.");
    }
    // The looked-up product goes straight into loadProduct, which rejects null, so an unknown id
    // fails with a NullPointerException.
    this.product = productService.findById(args.productLocalId());
    loadProduct(this.product);
  }

  /* =========================
   *   INIT & TABELLE
   * ========================= */

  @FXML
  public void initialize() {
    pageTitle.setText("Produktdetails");
    setupTable();
    // Registration happens when the FXML loads, before any product is routed in, so conflict
    // notifications can arrive while product is still null.
    ConflictEventBus.register(this);
    // Der Router ersetzt die Ansicht beim Navigieren und zeigt sie nie wieder an: dann abmelden
    unitTable.sceneProperty().addListener((obs, oldScene, newScene) -> {
      // A null scene means the router has replaced this view; without unregistering, the bus would
      // keep refreshing a page that is no longer shown.
      if (newScene == null) ConflictEventBus.unregister(this);
    });
  }

  private void setupTable() {
    colUnitSerial.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().getSerialNo()));
    colUnitStatus.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().getStatus().name()));
    colUnitCondition.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().getCondition().name()));
    colUnitNotes.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().getNotes()));

    addActionsColumn();
    addConflictsColumn();
  }

  private void addActionsColumn() {
    // Each cell builds one icon box and reuses it. The click handlers look up the row at click
    // time, so a cell that is reused for another row acts on its current unit.
    colUnitActions.setCellFactory(col -> new TableCell<>() {
      private final ImageView editIcon   = icon("Edit.png");
      private final ImageView rentIcon   = icon("rent-icon.png");
      private final ImageView deleteIcon = icon("Trash.png");
      private final HBox box = new HBox(10, editIcon, rentIcon, deleteIcon);

      {
        editIcon.setOnMouseClicked(e -> onEdit(getRow()));

        rentIcon.setOnMouseClicked(e -> {
          ProductUnitLocal unit = getRow();
          // Only units with status AVAILABLE can be sent to the cart; clicking the rent icon on
          // any other unit does nothing.
          if (unit != null && unit.getStatus() == ProductUnitStatus.AVAILABLE) {
            router.go(Route.RENTAL_CART, new RentalCartArgsForUnit(unit.getLocalId()));
          }
        });

        deleteIcon.setOnMouseClicked(e -> onDelete(getRow()));
      }

      @Override protected void updateItem(Void v, boolean empty) {
        super.updateItem(v, empty);
        // Empty rows show no icons, so their handlers cannot be clicked.
        setGraphic(empty ? null : box);
      }

      private ProductUnitLocal getRow() {
        return getTableView().getItems().get(getIndex());
      }
    });
  }

  private void addConflictsColumn() {
    // The whole unit is the cell value, so the cell can read its conflict state, type and sync
    // error.
    colConflict.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue()));
    colConflict.setCellFactory(col -> new TableCell<>() {
      @Override protected void updateItem(ProductUnitLocal p, boolean empty) {
        super.updateItem(p, empty);
        // Cells are reused, so graphic and text must be cleared, or an empty row could keep an old
        // badge.
        if (empty || p == null) { setGraphic(null); setText(null); return; }

        // NONE shows nothing. BLOCKING shows a warning badge whose tooltip gives the conflict type
        // and, if present, the sync error on a second line. RETRYING shows an hourglass badge.
        switch (p.getConflictState()) {
          case NONE -> { setGraphic(null); setText(null); }
          case BLOCKING -> {
            Label badge = new Label("\u26A0"); // Warnsymbol
            badge.getStyleClass().add("conflict-badge");
            badge.setTooltip(new Tooltip("Konflikt: " + p.getConflictType() +
                (p.getSyncError() != null ? "\n" + p.getSyncError() : "")));
            setGraphic(badge);
            setText(null);
          }
          case RETRYING -> {
            Label badge = new Label("\u23F3"); // Sanduhr
            badge.getStyleClass().add("conflict-badge-retrying");
            badge.setTooltip(new Tooltip("\u00c4nderung wird synchronisiert\u2026"));
            setGraphic(badge);
            setText(null);
          }
        }
      }
    });
  }

  /**
   * Icons are loaded from the classpath; a missing file throws a NullPointerException when the
   * cell is created, not a silent blank image.
   */
  private ImageView icon(String name) {
    ImageView iv = new ImageView(
        new Image(Objects.requireNonNull(getClass().getResource("/at/ralrimex/ui/icons/" + name)).toExternalForm()));
    iv.setFitWidth(16); iv.setPreserveRatio(true);
    iv.getStyleClass().add("icon-button");
    return iv;
  }

  /* =========================
   *   LADEN & ANZEIGEN
   * ========================= */

  public void loadProduct(ProductLocal p) {
    // This is also called after a deletion and on conflict changes, and it rebuilds the whole view
    // from fresh service data each time.
    this.product = Objects.requireNonNull(p);
    productNameLabel.setText("Produkt: " + p.getName());
    statusLabel.setText("Status: " + p.getStatus());

    // The total and rentable counts come from the overview row, not from counting the units list.
    ProductOverviewRow row = productService.findOverviewRowById(p.getLocalId());
    quantityLabel.setText("Menge: " + row.getQuantityTotal());
    availableLabel.setText("Verf\u00fcgbar: " + row.getUiRentableQuantity());

    boolean serialized = p.isSerialized();
    // setManaged is paired with setVisible so that the hidden button leaves no gap in the layout.
    addUnitButton.setManaged(serialized);
    addUnitButton.setVisible(serialized);

    // Ausleihbar-Flag aus der Overview-Row verwenden
    rentButton.setDisable(row.getUiRentableQuantity() <= 0);

    // The units are fetched after the rent button state is set, but the tooltip below reads
    // isDisable, so it must stay after setDisable.
    productUnits = productService.findUnitsByProduct(p);
    unitTable.getItems().setAll(productUnits);

    // Tooltip abhängig vom Status
    if (rentButton.isDisable()) {
      // For example, a rentable quantity of 0 gives this tooltip. A quantity of 3 on a serialized
      // product gives the first-available-unit tooltip. A non-serialized product with quantity 3
      // gets no tooltip.
      rentButton.setTooltip(new Tooltip("Produkt ist aktuell nicht ausleihbar"));
    } else if (p.isSerialized()) {
      rentButton.setTooltip(new Tooltip("Erste verf\u00fcgbare Einheit ausleihen"));
    } else {
      rentButton.setTooltip(null);
    }
  }

  /* =========================
   *   AKTIONEN
   * ========================= */

  @FXML
  private void onAddUnit() {
    if (product == null || !product.isSerialized()) return;
    // A null unit id opens the unit form for a new unit; onEdit passes the existing unit's id
    // instead.
    router.go(Route.ADD_PRODUCT_UNIT,
        new ProductUnitArgs(product.getLocalId(), null));
  }

  @FXML
  private void onRentProduct() {
    if (product == null) return;

    // Non-serialized products are added to the cart by product id with quantity 1.
    if (!product.isSerialized()) {
      router.go(Route.RENTAL_CART, new RentalCartArgsForProduct(product.getLocalId(), 1));
      return;
    }
    // Units are queried again instead of using productUnits. If no unit is AVAILABLE, nothing
    // happens.
    productService.findUnitsByProduct(product).stream()
        .filter(unit -> unit.getStatus() == ProductUnitStatus.AVAILABLE)
        .findFirst()
        .ifPresent(firstAvailableUnit -> router.go(Route.RENTAL_CART,
            new RentalCartArgsForUnit(firstAvailableUnit.getLocalId())));
  }

  private void onEdit(ProductUnitLocal unit) {
    if (unit != null) {
      router.go(Route.ADD_PRODUCT_UNIT, new ProductUnitArgs(product.getLocalId(), unit.getLocalId()));
    }
  }

  private void onDelete(ProductUnitLocal unit) {
    if (unit == null) return;
    Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
    confirm.setHeaderText("Produkt-Unit l\u00f6schen?");
    confirm.setContentText("M\u00f6chten Sie \"" + unit.getDisplayName() + "\" wirklich l\u00f6schen?");
    DialogUtils.attachOwner(confirm, productNameLabel);
    // Closing the dialog without choosing counts as CANCEL; only OK goes on to delete.
    if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;

    productService.deleteUnit(unit);
    // Nach dem Löschen einer Unit Produktdaten neu holen
    ProductLocal refreshedProduct = productService.findById(product.getLocalId());
    loadProduct(refreshedProduct);
  }

  /* =========================
   *   KONFLIKT-LISTENER
   * ========================= */

  @Override
  public void onConflictsChanged() {
    // All label and table updates run on the JavaFX application thread. The product check covers
    // notifications that arrive before routing.
    Platform.runLater(() -> {
      if (product != null) {
        ProductLocal refreshedProduct = productService.findById(product.getLocalId());
        loadProduct(refreshedProduct);
      }
    });
  }
}
