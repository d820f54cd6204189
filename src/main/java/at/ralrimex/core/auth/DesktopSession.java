/*
 * Immutable snapshot of one signed-in desktop user: token, id, name and role.
 */
package at.ralrimex.core.auth;

import at.ralrimex.domain.auth.enums.UserRole;

public record DesktopSession(
        String accessToken,
        Long userId,
        String username,
        UserRole role
) {}
