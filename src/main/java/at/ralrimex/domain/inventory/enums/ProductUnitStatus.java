/*
 * Lists the workflow states of a product unit, kept apart from its physical condition.
 */
package at.ralrimex.domain.inventory.enums;

public enum ProductUnitStatus {
    AVAILABLE,
    CHECKED_OUT,
    RESERVED,
    UNDER_REPAIR,
    LOST,
    RETIRED,
    DELETED
}
