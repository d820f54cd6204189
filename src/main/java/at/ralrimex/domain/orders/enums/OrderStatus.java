package at.ralrimex.domain.orders.enums;

/**
 * Order workflow status.
 * Orders represent pick lists for preparation and pickup.
 */
public enum OrderStatus {

    /** Design/editing mode. */
    DRAFT,

    /** Committed order, no preparation started yet. */
    OPEN,

    /** Preparation has started. */
    IN_PREPARATION,

    /** All lines are prepared and the order is ready for pickup. */
    READY_FOR_PICKUP,

    /** Order has been converted into a rental and is now locked. */
    CONVERTED,

    /** Cancelled order. */
    CANCELLED
}
