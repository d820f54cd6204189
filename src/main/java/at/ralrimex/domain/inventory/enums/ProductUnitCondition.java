package at.ralrimex.domain.inventory.enums;

public enum ProductUnitCondition {
    NEW,
    GOOD,
    DAMAGED,
    RETIRED;

    /**
     * Rentability is based on physical condition,
     * not workflow status.
     */
    public boolean isRentable() {
        return this == NEW || this == GOOD;
    }

    /**
     * Exact complement of isRentable: every condition is either rentable or inactive.
     */
    public boolean isInactive() {
        return this == DAMAGED || this == RETIRED;
    }
}
