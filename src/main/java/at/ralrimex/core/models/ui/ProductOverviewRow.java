package at.ralrimex.core.models.ui;

import at.ralrimex.core.models.ProductLocal;

/**
 * Row model for the inventory overview table.
 *
 * <p>Keeps a reference to the underlying product plus numeric availability fields.
 * Active reservations are tracked separately so held stock does not look falsely available.
 */
public class ProductOverviewRow {
    private final ProductLocal product;
    private final int quantityTotal;
    private final int quantityAvailable;
    private final int reservedQuantity;

    public ProductOverviewRow(ProductLocal product, int quantityTotal, int quantityAvailable, int reservedQuantity) {
        this.product = product;
        this.quantityTotal = quantityTotal;
        this.quantityAvailable = quantityAvailable;
        // Negative reservations are stored as 0. Total and available are kept as given.
        this.reservedQuantity = Math.max(0, reservedQuantity);
    }

    public ProductLocal getProduct() { return product; }

    public Long getLocalId() { return product.getLocalId(); }
    public String getName() { return product.getName(); }
    public String getCategoryName() { return product.getCategoryName(); }
    public boolean isSerialized() { return product.isSerialized(); }
    public String getStatus() { return product.getStatus(); }
    public String getBarcode() { return product.getBarcode(); }

    public int getQuantityTotal() { return quantityTotal; }
    public int getQuantityAvailable() { return quantityAvailable; }

    /** Units already blocked by active reservations. */
    public int getReservedQuantity() { return reservedQuantity; }

    /** Quantity that the UI should treat as still usable for new reservations. */
    public int getUiRentableQuantity() {
        // Clamped at zero. Available 5 with 7 reserved gives 0, not -2.
        return Math.max(0, quantityAvailable - reservedQuantity);
    }

    public Boolean isAvailableForRental() {
        // Case-insensitive match on the product status. A null status gives false. Never returns
        // null, although the type is boxed.
        return "ACTIVE".equalsIgnoreCase(product.getStatus()) && getUiRentableQuantity() > 0;
    }
}
