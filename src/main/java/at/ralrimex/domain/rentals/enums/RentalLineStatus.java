package at.ralrimex.domain.rentals.enums;

/**
 * Line-Level RentalLine Status
 */
public enum RentalLineStatus {
    /**
     * Rental treats every value except ACTIVE as terminal.
     */
    ACTIVE,          // Physically out with customer
    RETURNED,        // Returned into inventory
    LOST,            // Line was lost
    CANCELLED        // Line was cancelled
}
