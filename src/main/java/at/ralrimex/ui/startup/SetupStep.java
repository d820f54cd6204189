/*
 * Setup stages in declaration order: welcome, server, location, device.
 */
package at.ralrimex.ui.startup;

public enum SetupStep {
    WELCOME,
    SERVER,
    LOCATION,
    DEVICE
}
