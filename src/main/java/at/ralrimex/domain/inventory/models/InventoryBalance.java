/*
 * Tracks the total and available quantity of one product at one location, keeping 0 ≤ available ≤
 * total at construction and after each change. The constructor rejects bad starting counts with
 * IllegalArgumentException. Each of the three delta methods first changes one or both counts and
 * then calls validate, which throws IllegalStateException. Version and updatedAt are set only by
 * the constructor and are not touched by any delta method.
 */
package at.ralrimex.domain.inventory.models;

import at.ralrimex.domain.identity.LocationId;

import java.time.OffsetDateTime;

public class InventoryBalance {

    private final Long productId;
    private final LocationId locationId;

    private int quantityTotal;
    private int quantityAvailable;
    private int version;
    private OffsetDateTime updatedAt;

    public InventoryBalance(
            Long productId,
            LocationId locationId,
            int quantityTotal,
            int quantityAvailable,
            int version,
            OffsetDateTime updatedAt
    ) {
        if (quantityTotal < 0) throw new IllegalArgumentException("Total cannot be negative");
        if (quantityAvailable < 0) throw new IllegalArgumentException("Available cannot be negative");
        if (quantityAvailable > quantityTotal)
            throw new IllegalArgumentException("Available > total");

        this.productId = productId;
        this.locationId = locationId;
        this.quantityTotal = quantityTotal;
        this.quantityAvailable = quantityAvailable;
        this.version = version;
        this.updatedAt = updatedAt;
    }

    /**
     * Starts with total, available and version all at zero, stamped with the given time; zero and
     * zero pass the constructor's bounds.
     */
    public static InventoryBalance initialize(
            Long productId,
            LocationId locationId,
            OffsetDateTime now
    ) {
        return new InventoryBalance(
                productId,
                locationId,
                0,
                0,
                0,
                now
        );
    }

    /**
     * Structural inventory change.
     * Affects both total and available.
     */
    public void applyStructuralDelta(int delta) {

        // Moves both counts by the same signed amount, so stock added here is immediately
        // available. For example, total 5 and available 3 with delta -2 gives total 3 and
        // available 1.
        this.quantityTotal = this.quantityTotal + delta;
        this.quantityAvailable = this.quantityAvailable + delta;

        validate();
    }

    /**
     * Workflow availability change.
     * Affects only available.
     */
    public void applyAvailabilityDelta(int delta) {

        // Only available moves, so total caps how far it can rise. With total 5 and available 4, a
        // delta of +2 would give 6 and fail validate.
        this.quantityAvailable = this.quantityAvailable + delta;

        validate();
    }

    /**
     * Loss event.
     * Reduces total but not available directly.
     */
    public void applyLostDelta(int delta) {

        // A positive delta lowers total and leaves available alone, so available must already fit
        // under the new total. With total 5 and available 3, delta 2 gives total 3 and passes,
        // while delta 3 gives total 2 and fails.
        this.quantityTotal = this.quantityTotal - delta;

        validate();
    }

    /**
     * The same three bounds as the constructor, but reported as IllegalStateException because they
     * are checked after a change.
     */
    private void validate() {

        if (quantityTotal < 0) throw new IllegalStateException("Total < 0");
        if (quantityAvailable < 0) throw new IllegalStateException("Available < 0");
        if (quantityAvailable > quantityTotal)
            throw new IllegalStateException("Available > total");
    }

    public Long productId() {
        return productId;
    }

    public LocationId locationId() {
        return locationId;
    }

    public int total() {
        return quantityTotal;
    }

    public int available() {
        return quantityAvailable;
    }

    public int version() {
        return version;
    }

    public OffsetDateTime updatedAt() {
        return updatedAt;
    }
}
