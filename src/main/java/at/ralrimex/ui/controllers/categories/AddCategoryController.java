/*
 * Creates a new category or edits an existing one, with an optional parent. The router calls
 * onRoute, which fills the parent choices from the category service. Then load puts the form into
 * add mode when no id is given, or into edit mode, remembering the edited category. onSave creates
 * the category, or renames and reparents it, and returns to the category list; on an exception it
 * shows the message and stays on the form. setCategoryService must be called before onRoute, since
 * both onRoute and onSave use the service.
 */
package at.ralrimex.ui.controllers.categories;

import at.ralrimex.core.models.CategoryLocal;
import at.ralrimex.core.services.CategoryService;
import at.ralrimex.ui.nav.AppRouter;
import at.ralrimex.ui.nav.Navigable;
import at.ralrimex.ui.nav.Route;
import at.ralrimex.ui.nav.RouteAware;
import at.ralrimex.ui.nav.args.CategoryDetailsArgs;

import java.util.Comparator;
import java.util.Objects;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;

/**
 * Controller for creating and editing categories.
 * Lets the user pick a parent category.
 */
public class AddCategoryController implements Navigable, RouteAware<CategoryDetailsArgs> {
    @FXML private Label titleLabel;
    @FXML private TextField nameField;
    @FXML private ComboBox<CategoryLocal> parentComboBox;
    @FXML private Label errorLabel;

    private CategoryService categoryService;
    private AppRouter router;
    private CategoryLocal editing;

    @Override
    public void setRouter(AppRouter router) {
        this.router = router;
    }

    public void setCategoryService(CategoryService service) {
        this.categoryService = Objects.requireNonNull(service);
    }

    @FXML
    public void initialize() {
        errorLabel.setVisible(false);

        // Both the drop-down cells and the button cell show a category by its name. Empty or null
        // items get blank text, so reused cells do not keep an old name.
        parentComboBox.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(CategoryLocal item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : item.getName());
            }
        });

        parentComboBox.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(CategoryLocal item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : item.getName());
            }
        });
    }

    @Override
    public void onRoute(CategoryDetailsArgs args) {
        // The choices are the server-backed categories, sorted again by name ignoring case. For
        // example, "apple" comes before "Banana" instead of after all uppercase names.
        parentComboBox.getItems().setAll(categoryService.findAllServerBackedSorted().stream()
                .sorted(Comparator.comparing(CategoryLocal::getName, String.CASE_INSENSITIVE_ORDER))
                .toList());

        if (args == null || args.categoryLocalId() == null) {
            load(null);
        } else {
            CategoryLocal category = categoryService.findByLocalId(args.categoryLocalId());
            load(category);
        }
    }

    public void load(CategoryLocal category) {
        this.editing = category;

        if (category == null) {
            titleLabel.setText("Kategorie hinzufügen");
            nameField.clear();
            parentComboBox.getSelectionModel().clearSelection();
        } else {
            titleLabel.setText("Kategorie bearbeiten");
            nameField.setText(category.getName());
            // The parent is stored only as a server id, so it is resolved back to a category
            // object before it can be selected. Only categories with a parent id get a preselected
            // parent.
            if (category.getParentServerId() != null) {
                parentComboBox.getSelectionModel().select(categoryService.findByServerId(category.getParentServerId()));
            }
        }
    }

    @FXML
    private void onSave() {
        errorLabel.setVisible(false);

        try {
            String name = nameField.getText();
            CategoryLocal parent = parentComboBox.getValue();

            // The editing field decides the mode. Null means create; otherwise the same object is
            // renamed and then given the chosen parent, which may be null.
            if (editing == null) {
                categoryService.create(name, parent);
            } else {
                categoryService.rename(editing, name);
                categoryService.changeParent(editing, parent);
            }

            router.go(Route.CATEGORIES);

        } catch (Exception ex) {
            // Any exception from the service keeps the user on the form with its message shown,
            // and no navigation happens.
            errorLabel.setText(ex.getMessage());
            errorLabel.setVisible(true);
        }
    }

    @FXML
    private void onCancel() {
        router.go(Route.CATEGORIES);
    }
}
