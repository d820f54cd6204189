/*
 * Lifecycle states of a product, from active through deleted.
 */
package at.ralrimex.domain.catalog.enums;

public enum ProductStatus {
    ACTIVE,
    INACTIVE,
    BLOCKED,
    DELETED
}
