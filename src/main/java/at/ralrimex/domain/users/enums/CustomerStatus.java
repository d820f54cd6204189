/*
 * Lifecycle states of a customer, from active through deleted.
 */
package at.ralrimex.domain.users.enums;

public enum CustomerStatus {
    ACTIVE,
    INACTIVE,
    BLOCKED,
    DELETED
}
