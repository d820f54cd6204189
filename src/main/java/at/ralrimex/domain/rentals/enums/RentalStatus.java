package at.ralrimex.domain.rentals.enums;

/**
 * Rental Header Status
 */
public enum RentalStatus {
    ACTIVE,          // Rental is open
    RETURNED,        // No line ACTIVE anymore after a return
    LOST,            // No line ACTIVE anymore after a line was marked lost
    CANCELLED,       // All lines are CANCELLED
    /**
     * Every Rental mutator requires ACTIVE, so a DRAFT rental cannot be changed.
     */
    DRAFT
}
