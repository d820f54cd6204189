/*
 * Shows the product list as a paged table with search, category, status and sort filters, plus
 * per-row view, edit, rent and delete icons. setProductService also builds the filters and loads
 * the first page, so categoryService and the FXML fields must be in place before it is called.
 * Each filter change calls reloadFiltered, which asks the service for all matching rows, stores
 * them in filtered and resets the pagination. createPage then copies one slice of filtered into
 * the single shared table. Conflict events trigger the same reload on the JavaFX thread, and
 * listener registration follows whether the table is in a scene.
 */
package at.ralrimex.ui.controllers.products;

import at.ralrimex.core.models.ProductLocal;
import at.ralrimex.core.models.ui.ProductOverviewRow;
import at.ralrimex.core.services.CategoryService;
import at.ralrimex.core.services.ProductService;
import at.ralrimex.core.sync.event.ConflictEventBus;
import at.ralrimex.ui.nav.AppRouter;
import at.ralrimex.ui.nav.Navigable;
import at.ralrimex.ui.nav.Route;
import at.ralrimex.ui.nav.args.ProductDetailsArgs;
import at.ralrimex.ui.nav.args.ProductEditArgs;
import at.ralrimex.ui.nav.args.RentalCartArgsForProduct;
import at.ralrimex.ui.sync.SyncAutoTrigger;
import at.ralrimex.ui.utils.DialogUtils;

import java.util.ArrayList;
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
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ProductController implements ConflictEventBus.Listener, Navigable {

    @FXML private Label dashboardTitle;
    @FXML private Label welcomeLabel;
    @FXML private TableView<ProductOverviewRow> productTable;
    @FXML private TableColumn<ProductOverviewRow, Long> colId;
    @FXML private TableColumn<ProductOverviewRow, String> colName;
    @FXML private TableColumn<ProductOverviewRow, String> colCategoryName;
    @FXML private TableColumn<ProductOverviewRow, Boolean> colSerialized;
    @FXML private TableColumn<ProductOverviewRow, String> colStatus;
    @FXML private TableColumn<ProductOverviewRow, Boolean> colAvailableForRental;
    @FXML private TableColumn<ProductOverviewRow, Integer> colQuantityTotal;
    @FXML private TableColumn<ProductOverviewRow, Integer> colQuantityAvailable;
    @FXML private TableColumn<ProductOverviewRow, Integer> colReservedQuantity;
    @FXML private TableColumn<ProductOverviewRow, Void> colActions;
    @FXML private Pagination pagination;
    @FXML private TextField searchField;
    @FXML private ComboBox<String> categoryComboBox;
    @FXML private ComboBox<String> statusComboBox;
    @FXML private ComboBox<String> sortComboBox;
    @FXML private Label productCountLabel;

    private AppRouter router;
    private CategoryService categoryService;
    private ProductService productService;
    private SyncAutoTrigger syncAutoTrigger;

    /**
     * Rows per page, used both for the page count and for slicing filtered.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Holds the full result of the latest query, while the table holds only the current page. It
     * starts empty, so a page built before the first load shows no rows.
     */
    private List<ProductOverviewRow> filtered = new ArrayList<>();

    @Override
    public void setRouter(AppRouter router) {
        this.router = router;
    }

    public void setCategoryService(CategoryService categoryService) {
        this.categoryService = Objects.requireNonNull(categoryService);
    }

    public void setSyncAutoTrigger(SyncAutoTrigger autoTrigger) {
        this.syncAutoTrigger = Objects.requireNonNull(autoTrigger);
    }

    public void setProductService(ProductService productService) {
        this.productService = Objects.requireNonNull(productService);
        // setupFilters reads categoryService, so setCategoryService must be called first.
        setupFilters();
        reloadFiltered();
    }

    @FXML
    public void initialize() {
        dashboardTitle.setText("Produktverwaltung");
        welcomeLabel.setText("Verwalten Sie Ihre Produktdatenbank");
        setupTableColumns();
        ConflictEventBus.register(this);
        // Der Router ersetzt die Ansicht beim Navigieren und zeigt sie nie wieder an: dann abmelden;
        // createPage hängt die Tabelle nur kurz in eine neue Seite um: dann wieder anmelden
        productTable.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) ConflictEventBus.unregister(this);
            else ConflictEventBus.register(this);
        });
    }

    private void setupTableColumns() {
        // Each factory wraps the getter's current value in a fixed wrapper, so a cell shows what
        // the row held when the cell was filled, not later changes.
        colId.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue().getLocalId()));
        colName.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue().getName()));
        colCategoryName.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue().getCategoryName()));
        colSerialized.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue().isSerialized()));
        colStatus.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue().getStatus()));
        colAvailableForRental.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue().isAvailableForRental()));
        colQuantityTotal.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue().getQuantityTotal()));
        // The "available" column shows getUiRentableQuantity.
        colQuantityAvailable.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue().getUiRentableQuantity()));
        colReservedQuantity.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue().getReservedQuantity()));
        // Booleans are shown as "Ja"/"Nein". Empty or null cells get no text, so a recycled cell
        // doesn't keep an earlier row's value.
        colSerialized.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item ? "Ja" : "Nein");
                }
            }
        });

        colAvailableForRental.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item ? "Ja" : "Nein");
                }
            }
        });
        addActionsColumn();
    }

    private void addActionsColumn() {
        // Each cell creates its four icons once and is reused across rows. The click handlers look
        // up the row at click time through getIndex, so they act on whatever row the cell shows
        // now.
        colActions.setCellFactory(col -> new TableCell<>() {
            private final ImageView viewIcon = icon("eye.png");
            private final ImageView editIcon = icon("Edit.png");
            private final ImageView rentIcon = icon("rent-icon.png");
            private final ImageView deleteIcon = icon("Trash.png");
            private final HBox box = new HBox(10, viewIcon, editIcon, rentIcon, deleteIcon);

            {
                viewIcon.setOnMouseClicked(e -> onView(getRow().getProduct()));
                editIcon.setOnMouseClicked(e -> onEdit(getRow().getProduct()));
                rentIcon.setOnMouseClicked(e -> onRent(getRow()));
                deleteIcon.setOnMouseClicked(e -> onDelete(getRow().getProduct()));
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows below the last product show no icons.
                setGraphic(empty ? null : box);
            }

            private ProductOverviewRow getRow() {
                // getIndex points into the table items, which hold only the current page slice, so
                // the index matches that page.
                return getTableView().getItems().get(getIndex());
            }
        });
    }

    /**
     * Loads the image from the classpath and fails with a NullPointerException if the resource is
     * missing. Width is fixed at 18 and height follows the image's aspect ratio.
     */
    private ImageView icon(String name) {
        ImageView iv = new ImageView(
                new Image(Objects.requireNonNull(
                        getClass().getResource("/at/ralrimex/ui/icons/" + name)
                ).toExternalForm())
        );
        iv.setFitWidth(18);
        iv.setPreserveRatio(true);
        iv.getStyleClass().add("icon-button");
        return iv;
    }

    private void setupFilters() {
        // "ALLE" is the first entry and the default in both status and category. Like every
        // selected value, it is passed unchanged to findOverviewRows.
        statusComboBox.getItems().setAll("ALLE", "ACTIVE", "INACTIVE", "BLOCKED");
        statusComboBox.getSelectionModel().select("ALLE");
        categoryComboBox.getItems().setAll("ALLE");
        categoryComboBox.getItems().addAll(categoryService.findAllNamesSorted());
        categoryComboBox.getSelectionModel().select("ALLE");
        sortComboBox.getItems().setAll("ID", "Name", "Kategorie", "Status");
        sortComboBox.getSelectionModel().select("ID");
        // The listeners are attached after the default selections, so setup triggers no reload.
        // setProductService then does the first load explicitly.
        searchField.textProperty().addListener((obs, old, n) -> reloadFiltered());
        statusComboBox.valueProperty().addListener((obs, old, n) -> reloadFiltered());
        categoryComboBox.valueProperty().addListener((obs, old, n) -> reloadFiltered());
        sortComboBox.valueProperty().addListener((obs, old, n) -> reloadFiltered());
    }

    public void reloadFiltered() {
        // The query is re-run on every change using all four current control values, not just the
        // one that changed.
        filtered = productService.findOverviewRows(
                searchField.getText(),
                categoryComboBox.getValue(),
                statusComboBox.getValue(),
                sortComboBox.getValue()
        );
        setupPagination();
    }

    private void setupPagination() {
        int total = filtered.size();
        productCountLabel.setText(total + " Produkte");
        // For example, 45 rows gives ceil(2.25) = 3 pages, and 0 rows gives max(1, 0) = 1, so an
        // empty result still shows one blank page.
        int pages = Math.max(1, (int)Math.ceil(total / (double)PAGE_SIZE));
        pagination.setPageCount(pages);
        pagination.setPageFactory(this::createPage);
    }

    private Parent createPage(int pageIndex) {
        // For example, page index 2 with 45 rows gives from 40 and to min(60, 45) = 45, so 5 rows.
        // setAll copies the subList view into the table items.
        int from = pageIndex * PAGE_SIZE;
        int to = Math.min(from + PAGE_SIZE, filtered.size());
        productTable.getItems().setAll(filtered.subList(from, to));
        // The same table is moved into a new VBox for each page, which changes its scene and
        // triggers the listener set up in initialize.
        VBox box = new VBox(productTable);
        box.setFillWidth(true);
        return box;
    }

    private void onView(ProductLocal p) {
        if (p != null) {
            router.go(Route.PRODUCT_DETAILS, new ProductDetailsArgs(p.getLocalId()));
        }
    }

    private void onEdit(ProductLocal p) {
        if (p != null) {
            router.go(Route.EDIT_PRODUCT, new ProductEditArgs(p.getLocalId()));
        }
    }

    private void onRent(ProductOverviewRow row) {
        // Missing rows and rows not available for rental are ignored.
        if (row == null || !row.isAvailableForRental()) {
            return;
        }
        ProductLocal p = row.getProduct();
        // Serialized products open their details page, while non-serialized ones go straight to
        // the rental cart with quantity 1.
        if (p.isSerialized()) {
            router.go(Route.PRODUCT_DETAILS, new ProductDetailsArgs(p.getLocalId()));
            return;
        }
        router.go(Route.RENTAL_CART, new RentalCartArgsForProduct(p.getLocalId(), 1));
    }

    private void onDelete(ProductLocal p) {
        if (p == null) return;
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setHeaderText("Produkt löschen?");
        confirm.setContentText("Möchten Sie \"" + p.getName() + "\" wirklich löschen?");
        DialogUtils.attachOwner(confirm, productTable);
        // Closing the dialog without a button counts as Cancel, so nothing is deleted.
        ButtonType result = confirm.showAndWait().orElse(ButtonType.CANCEL);
        if (result != ButtonType.OK) return;
        // Delete first, then request a sync, then reload, so the removed row disappears and the
        // count label updates.
        productService.delete(p);
        syncAutoTrigger.requestSync();
        reloadFiltered();
    }

    @FXML
    private void onAddProduct() {
        router.go(Route.ADD_PRODUCT);
    }

    @FXML
    private void onViewProduct() {
        // The toolbar variants act on the selected table row and do nothing when no row is
        // selected.
        ProductOverviewRow selectedRow = productTable.getSelectionModel().getSelectedItem();
        if (selectedRow != null) {
            onView(selectedRow.getProduct());
        }
    }

    @FXML
    private void onEditProduct() {
        ProductOverviewRow selectedRow = productTable.getSelectionModel().getSelectedItem();
        if (selectedRow != null) {
            onEdit(selectedRow.getProduct());
        }
    }

    @FXML
    private void onDeleteProduct() {
        ProductOverviewRow selectedRow = productTable.getSelectionModel().getSelectedItem();
        if (selectedRow != null) {
            onDelete(selectedRow.getProduct());
        }

    }

    @Override
    public void onConflictsChanged() {
        // The reload runs on the JavaFX application thread, where the table and labels can be
        // changed, whichever thread raised the event.
        Platform.runLater(this::reloadFiltered);
    }
}
