/*
 * Lists active categories in a table, with their parent name and an edit icon on each row.
 * setCategoryService stores the service and loads the rows. initialize binds the table to the same
 * observable list, so rows set later appear without rebinding. The add action and each edit icon
 * route to the category form, passing no id for a new category or the row's local id for an
 * existing one. The controller listens on the conflict event bus and reloads the list on the FX
 * thread whenever conflicts change, until the table leaves its scene.
 */
package at.ralrimex.ui.controllers.categories;

import at.ralrimex.core.models.CategoryLocal;
import at.ralrimex.core.services.CategoryService;
import at.ralrimex.core.sync.event.ConflictEventBus;
import at.ralrimex.ui.nav.AppRouter;
import at.ralrimex.ui.nav.Navigable;
import at.ralrimex.ui.nav.Route;
import at.ralrimex.ui.nav.args.CategoryDetailsArgs;

import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

/**
 * Controller for the category management overview.
 * Shows local category structure and provides navigation for add/edit actions.
 */
public class CategoryController implements ConflictEventBus.Listener, Navigable {

    @FXML private TableView<CategoryLocal> table;
    @FXML private TableColumn<CategoryLocal, String> colName;
    @FXML private TableColumn<CategoryLocal, String> colParent;
    @FXML private TableColumn<CategoryLocal, Void> colActions;

    private CategoryService categoryService;
    private AppRouter router;
    /**
     * This list backs the table. reload replaces its contents in place rather than swapping in a
     * new list, so the table binding stays valid.
     */
    private final ObservableList<CategoryLocal> items = FXCollections.observableArrayList();

    @Override
    public void setRouter(AppRouter router) {
        this.router = router;
    }

    public void setCategoryService(CategoryService service) {
        this.categoryService = Objects.requireNonNull(service);
        reload();
    }

    @FXML
    public void initialize() {
        table.setItems(items);
        colName.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().getName()));
        // Parent names are resolved cell by cell through the service. A missing parent id, or an
        // id the service cannot find, shows "--".
        colParent.setCellValueFactory(c -> {
            Long parentServerId = c.getValue().getParentServerId();
            if (parentServerId == null) {
                return new ReadOnlyObjectWrapper<>("--");
            }
            CategoryLocal parent = categoryService.findByServerId(parentServerId);
            return new ReadOnlyObjectWrapper<>(parent != null ? parent.getName() : "--");
        });

        configureActionColumn();
        ConflictEventBus.register(this);
        // Der Router ersetzt die Ansicht beim Navigieren und zeigt sie nie wieder an: dann abmelden
        table.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) ConflictEventBus.unregister(this);
        });
    }

    private void reload() {
        items.setAll(categoryService.findAllActiveSorted());
    }

    @FXML
    private void onAddCategory() {
        router.go(Route.ADD_CATEGORY, new CategoryDetailsArgs(null));
    }

    private void configureActionColumn() {
        // One cell instance is reused across many rows. The click handler therefore reads the
        // current row index at click time instead of capturing a category when the cell is
        // created.
        colActions.setCellFactory(column -> new TableCell<>() {
            private final ImageView editIcon = icon("Edit.png");
            private final HBox box = new HBox(editIcon);

            {
                editIcon.setOnMouseClicked(e -> {
                    CategoryLocal c = getTableView().getItems().get(getIndex());
                    router.go(Route.ADD_CATEGORY, new CategoryDetailsArgs(c.getLocalId()));
                });
            }

            @Override
            protected void updateItem(Void unused, boolean empty) {
                super.updateItem(unused, empty);
                // Empty rows drop the graphic, so no edit icon appears below the last category.
                setGraphic(empty ? null : box);
            }
        });
    }

    private ImageView icon(String name) {
        // Icons load from the classpath icon folder and are scaled to 16 pixels wide with the
        // aspect ratio kept.
        ImageView iv = new ImageView(new Image(getClass().getResource("/at/ralrimex/ui/icons/" + name).toExternalForm()));
        iv.setFitWidth(16);
        iv.setPreserveRatio(true);
        iv.getStyleClass().add("icon-button");
        return iv;
    }

    @Override
    public void onConflictsChanged() {
        // The reload is posted with Platform.runLater, so the table's backing list is changed on
        // the FX thread whichever thread reports the change.
        Platform.runLater(this::reload);
    }
}
