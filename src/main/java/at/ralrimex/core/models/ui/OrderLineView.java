/*
 * Pairs an order line with its product and unit names for display, passing status and quantities
 * straight through from the line.
 */
package at.ralrimex.core.models.ui;

import at.ralrimex.core.models.OrderLineLocal;

public record OrderLineView(
        OrderLineLocal line,
        String productName,
        String unitName
) {
    public boolean isSerialized() {
        return line.isSerialized();
    }

    public boolean isPrepared() {
        return line.isPrepared();
    }

    public String getStatus() {
        return line.getStatus();
    }

    public int getRequiredQuantity() {
        return line.getRequiredQuantity();
    }

    public int getPreparedQuantity() {
        return line.getPreparedQuantity();
    }

    /**
     * Clamped at zero so over-preparation never shows a negative count; required 5, prepared 7
     * gives 0.
     */
    public int getRemainingQuantity() {
        return Math.max(0, line.getRequiredQuantity() - line.getPreparedQuantity());
    }
}
