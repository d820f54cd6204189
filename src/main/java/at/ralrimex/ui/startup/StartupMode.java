package at.ralrimex.ui.startup;

/**
 * determineMode() only returns the first three; READY never comes from it.
 */
public enum StartupMode {
    SETUP_REQUIRED,
    ENVIRONMENT_MISMATCH,
    LOGIN_REQUIRED, // logged out
    READY // logged in and ready to go
}
