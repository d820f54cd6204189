/*
 * Reads the signed-in staff member from a shared DesktopSessionStore for callers that need an id
 * or role.
 */
package at.ralrimex.core.auth;

import at.ralrimex.domain.auth.enums.UserRole;

public class AuthenticatedStaffContext {

    private final DesktopSessionStore sessionStore;

    public AuthenticatedStaffContext(DesktopSessionStore sessionStore) {
        this.sessionStore = sessionStore;
    }

    /**
     * Throws IllegalStateException when no session is stored or its userId is null, because map
     * turns a null into an empty Optional.
     */
    public long requireCurrentUserId() {
        return sessionStore.current()
                .map(DesktopSession::userId)
                .orElseThrow(() -> new IllegalStateException("No authenticated desktop user"));
    }

    public UserRole requireCurrentRole() {
        return sessionStore.current()
                .map(DesktopSession::role)
                .orElseThrow(() -> new IllegalStateException("No authenticated desktop user"));
    }
}
