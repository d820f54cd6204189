/*
 * Names six sync areas plus ALL.
 */
package at.ralrimex.core.sync.util;

public enum SyncScope {
    RENTALS,
    PRODUCTS,
    CUSTOMERS,
    CATEGORIES,
    INVENTORY,
    ORDERS,
    ALL
}
