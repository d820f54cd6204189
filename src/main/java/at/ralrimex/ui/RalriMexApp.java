package at.ralrimex.ui;

import java.util.Objects;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * Thin JavaFX entry point that loads the startup view and prepares
 * the primary window.
 */
public class RalriMexApp extends Application {

    /**
     * Creates and shows the primary window.
     *
     * <p>The startup flow loads {@code startup-root.fxml}, attaches the global
     * stylesheet, and applies the window geometry given by system properties
     * or falls back to the default size and centered position.</p>
     *
     * @param primaryStage the JavaFX primary stage provided by the runtime
     */
    @Override
    public void start(Stage primaryStage) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/at/ralrimex/ui/views/startup/startup-root.fxml")
            );
            Parent root = loader.load();

            Scene scene = new Scene(root);
            // requireNonNull makes a missing stylesheet fail here with a NullPointerException,
            // which the catch below wraps.
            scene.getStylesheets().add(
                    Objects.requireNonNull(getClass().getResource("/at/ralrimex/ui/styles/global.css"))
                            .toExternalForm()
            );

            // Default to a large desktop size when no geometry properties are set.
            Rectangle2D screen = Screen.getPrimary().getVisualBounds();
            // Each default is the larger of a fixed floor and a share of the visible screen, e.g.
            // on 1920x1040: width = max(1100, 1728) = 1728, height = max(760, 915.2) = 915.2.
            double defaultWidth = Math.max(1100.0, screen.getWidth() * 0.90);
            double defaultHeight = Math.max(760.0, screen.getHeight() * 0.88);
            // A property value that is not a number makes parseDouble throw, ending in the
            // RuntimeException below.
            double width = Double.parseDouble(System.getProperty("ralrimex.windowWidth", String.valueOf(defaultWidth)));            
            double height = Double.parseDouble(System.getProperty("ralrimex.windowHeight", String.valueOf(defaultHeight)));
            // Centering uses the final width, so an overridden width still centres unless
            // ralrimex.windowX is set too; a window wider than the screen gets an x left of
            // getMinX.
            double x = Double.parseDouble(System.getProperty(
                    "ralrimex.windowX",
                    String.valueOf(screen.getMinX() + (screen.getWidth() - width) / 2.0)
            ));
            double y = Double.parseDouble(System.getProperty(
                    "ralrimex.windowY",
                    String.valueOf(screen.getMinY() + (screen.getHeight() - height) / 2.0)
            ));

            primaryStage.setTitle("RalriMex+ Desktop");
            primaryStage.getIcons().add(new Image(Objects.requireNonNull(
                    getClass().getResourceAsStream("/at/ralrimex/ui/icons/app/app-icon.png"))));
            primaryStage.setScene(scene);
            primaryStage.setResizable(true);
            primaryStage.setMinWidth(900);
            primaryStage.setMinHeight(640);
            primaryStage.setWidth(width);
            primaryStage.setHeight(height);
            primaryStage.setX(x);
            primaryStage.setY(y);
            primaryStage.show();

        } catch (Exception e) {
            // Any failure in loading views, resources or geometry properties is rethrown
            // unchecked, since start cannot go on without a window.
            throw new RuntimeException("Failed to start RalriMex+ desktop application", e);
        }
    }
}
