/*
 * The two user roles, ADMIN and STAFF.
 */
package at.ralrimex.domain.auth.enums;

public enum UserRole {
    ADMIN,
    STAFF
}
