/*
 * Kinds that key the resolver map and identify conflicted entities.
 */
package at.ralrimex.core.sync.conflict;

public enum EntityKind {
    PRODUCT,
    CATEGORY,
    CUSTOMER,
    RENTAL,
    INVENTORY,
    ORDER
}
