package at.ralrimex.ui;

/**
 * Plain JVM entry point that delegates to {@link RalriMexApp}.
 */
public class Main {
    public static void main(String[] args) {
        // Passes the arguments on; JavaFX then creates RalriMexApp and calls start.
        RalriMexApp.launch(RalriMexApp.class, args);
    }
}
