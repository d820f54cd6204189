/*
 * Kinds of client device; only the JavaFX desktop client is defined.
 */
package at.ralrimex.domain.identity;

public enum DeviceType {
    JAVAFX_DESKTOP
}
