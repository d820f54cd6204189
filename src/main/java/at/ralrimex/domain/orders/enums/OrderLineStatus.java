package at.ralrimex.domain.orders.enums;

/**
 * Order-line fulfillment status used during preparation.
 */
public enum OrderLineStatus {
    /** No prepared quantity assigned yet. */
    PENDING,

    /** Some but not all required quantity is prepared. */
    PARTIALLY_PREPARED,

    /** Required quantity is fully prepared. */
    PREPARED,

    /** Line is cancelled and no longer active. */
    CANCELLED
}
