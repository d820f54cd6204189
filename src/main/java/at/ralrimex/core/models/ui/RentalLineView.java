package at.ralrimex.core.models.ui;

import at.ralrimex.core.models.RentalLineLocal;

public class RentalLineView {
    private final RentalLineLocal line;

    /** Denormalized product name for display. */
    private final String productName;

    /** Denormalized unit name for display. Nullable if unknown. */
    private final String unitName;

    /** Snapshot of quantity at view creation time. */
    private final Integer quantity;

    /** Snapshot of quantityReturned at view creation time. */
    private final Integer quantityReturned;

    /** Snapshot of status (ACTIVE/RETURNED/etc.) at view creation time. */
    private final String status;

    /** Effective due date for this line. */
    private final String effectiveDueDate;

    public RentalLineView(RentalLineLocal line, String productName, String unitName, String effectiveDueDate) {
        this.line = line;
        this.productName = productName;
        this.unitName = unitName;
        // These three values are fixed here. Later changes to the line are not seen by the getters
        // below, while getLine returns the live object.
        this.quantity = line.getQuantity();               // snapshot now
        this.quantityReturned = line.getQuantityReturned(); // snapshot now
        this.status = line.getStatus();                    // snapshot now
        this.effectiveDueDate = effectiveDueDate;
    }

    public RentalLineLocal getLine() { return line; }
    public String getProductName() { return productName; }
    public String getUnitName() { return unitName; }

    public Integer getQuantity() { return quantity; }
    public Integer getQuantityReturned() { return quantityReturned; }
    public String getStatus() { return status; }

    public String getEffectiveDueDate() { return effectiveDueDate; }

    public boolean isFullyReturned() {
        // A null quantityReturned means not fully returned. Over-return also counts as full, e.g.
        // quantity 4 with 5 returned. If quantity is null while quantityReturned is set, unboxing
        // throws a NullPointerException.
        return quantityReturned != null && quantityReturned >= quantity;
    }
}
