/*
 * Holds at most one DesktopSession in memory; set replaces it, clear empties it, and current wraps
 * it in an Optional.
 */
package at.ralrimex.core.auth;

import java.util.Optional;

public class DesktopSessionStore {

    private DesktopSession currentSession;

    public void set(DesktopSession session) {
        this.currentSession = session;
    }

    public Optional<DesktopSession> current() {
        return Optional.ofNullable(currentSession);
    }

    public void clear() {
        currentSession = null;
    }
}
